CREATE TABLE IF NOT EXISTS emp(id INT PRIMARY KEY, name VARCHAR(40), dept VARCHAR(40), salary DECIMAL(10,2));
MERGE INTO emp KEY(id) VALUES (1, 'Ann', 'Sales', 3200), (2, 'Bob', 'Sales', 2900), (3, 'Cy', 'IT', 4100);
