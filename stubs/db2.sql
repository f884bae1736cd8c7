-- Stand-in for the Db2 for z/OS server, for running off z/OS, loaded into MariaDB as root by
-- stubs/start-db2. It holds the location database DB2LOC, the user USER1 with its SQLID DEPROV
-- (a role), and DEPROV_SP with a package catalog and the procedure DEPROVISION_SCHEMA. Safe to load twice.

-- The location name of the connection URL is a MariaDB database
CREATE DATABASE IF NOT EXISTS DB2LOC;
CREATE DATABASE IF NOT EXISTS DEPROV_SP;

-- The stand-in's package catalog: a package is freed by deleting its row
CREATE TABLE IF NOT EXISTS DEPROV_SP.SYSPACKAGE (
    COLLID VARCHAR(128) NOT NULL,
    NAME VARCHAR(128) NOT NULL,
    PRIMARY KEY (COLLID, NAME)
);

DELIMITER //

-- Drops the views and tables of the database SCHEMA_PREFIX, frees the packages of COLLECTION_ID and
-- drops the database DATABASE, with a result set row for each object dropped, freed or kept.
-- SQL SECURITY INVOKER: the role set as the current SQLID is what allows it.
CREATE OR REPLACE PROCEDURE DEPROV_SP.DEPROVISION_SCHEMA(
    IN SCHEMA_PREFIX VARCHAR(128),
    IN COLLECTION_ID VARCHAR(128),
    IN `DATABASE` VARCHAR(128),
    IN UNRESTRICTED CHAR(1),
    OUT OBJECT_COUNT INT,
    OUT PACKAGE_COUNT INT,
    OUT MESSAGE VARCHAR(254),
    OUT RETURN_CODE INT)
SQL SECURITY INVOKER
BEGIN
    DECLARE done INT DEFAULT 0;
    DECLARE kept INT DEFAULT 0;
    DECLARE obj_type VARCHAR(8);
    DECLARE obj_name VARCHAR(128);
    DECLARE restricted INT;
    -- Views first, so that no view is left over a dropped table
    DECLARE objects CURSOR FOR
        SELECT IF(TABLE_TYPE = 'VIEW', 'VIEW', 'TABLE'), TABLE_NAME, TABLE_COMMENT = 'RESTRICT ON DROP'
          FROM information_schema.TABLES
         WHERE TABLE_SCHEMA = SCHEMA_PREFIX
         ORDER BY TABLE_TYPE <> 'VIEW', TABLE_NAME;
    DECLARE CONTINUE HANDLER FOR NOT FOUND SET done = 1;

    CREATE OR REPLACE TEMPORARY TABLE DEPROV_RESULT (
        SEQ INT AUTO_INCREMENT PRIMARY KEY,
        OBJECT_TYPE VARCHAR(8),
        OBJECT_NAME VARCHAR(257),
        ACTION VARCHAR(32));
    SET OBJECT_COUNT = 0;

    -- Drop the views and tables; a RESTRICT ON DROP table only when UNRESTRICTED is Y
    OPEN objects;
    drop_loop: LOOP
        FETCH objects INTO obj_type, obj_name, restricted;
        IF done THEN
            LEAVE drop_loop;
        END IF;
        IF restricted AND NOT (UNRESTRICTED <=> 'Y') THEN
            SET kept = kept + 1;
            INSERT INTO DEPROV_RESULT (OBJECT_TYPE, OBJECT_NAME, ACTION)
                VALUES (obj_type, CONCAT(SCHEMA_PREFIX, '.', obj_name), 'KEPT (RESTRICT ON DROP)');
        ELSE
            SET @deprov_sql = CONCAT('DROP ', obj_type, ' `', REPLACE(SCHEMA_PREFIX, '`', '``'),
                                     '`.`', REPLACE(obj_name, '`', '``'), '`');
            PREPARE drop_stmt FROM @deprov_sql;
            EXECUTE drop_stmt;
            DEALLOCATE PREPARE drop_stmt;
            SET OBJECT_COUNT = OBJECT_COUNT + 1;
            INSERT INTO DEPROV_RESULT (OBJECT_TYPE, OBJECT_NAME, ACTION)
                VALUES (obj_type, CONCAT(SCHEMA_PREFIX, '.', obj_name), 'DROPPED');
        END IF;
    END LOOP;
    CLOSE objects;

    -- Free the packages of the collection
    INSERT INTO DEPROV_RESULT (OBJECT_TYPE, OBJECT_NAME, ACTION)
        SELECT 'PACKAGE', CONCAT(COLLID, '.', NAME), 'FREED'
          FROM DEPROV_SP.SYSPACKAGE WHERE COLLID = COLLECTION_ID ORDER BY NAME;
    DELETE FROM DEPROV_SP.SYSPACKAGE WHERE COLLID = COLLECTION_ID;
    SET PACKAGE_COUNT = ROW_COUNT();

    -- Drop the database when it exists
    IF EXISTS (SELECT 1 FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = `DATABASE`) THEN
        SET @deprov_sql = CONCAT('DROP DATABASE `', REPLACE(`DATABASE`, '`', '``'), '`');
        PREPARE drop_stmt FROM @deprov_sql;
        EXECUTE drop_stmt;
        DEALLOCATE PREPARE drop_stmt;
        SET OBJECT_COUNT = OBJECT_COUNT + 1;
        INSERT INTO DEPROV_RESULT (OBJECT_TYPE, OBJECT_NAME, ACTION)
            VALUES ('DATABASE', `DATABASE`, 'DROPPED');
    END IF;

    IF kept > 0 THEN
        SET RETURN_CODE = 4;
        SET MESSAGE = CONCAT(kept, ' table(s) of schema ', SCHEMA_PREFIX, ' kept for RESTRICT ON DROP');
    ELSE
        SET RETURN_CODE = 0;
        SET MESSAGE = CONCAT('Schema ', SCHEMA_PREFIX, ' deprovisioned');
    END IF;

    SELECT OBJECT_TYPE, OBJECT_NAME, ACTION FROM DEPROV_RESULT ORDER BY SEQ;
    DROP TEMPORARY TABLE DEPROV_RESULT;
END //

DELIMITER ;

-- The user of the README, with no password: DB2Driver does not send its PassTicket on
CREATE USER IF NOT EXISTS 'USER1'@'%';
GRANT SELECT ON DB2LOC.* TO 'USER1'@'%';

-- The SQLID DEPROV is a role granted to the user, with what the procedure needs
CREATE ROLE IF NOT EXISTS DEPROV;
GRANT DROP ON *.* TO DEPROV;
GRANT SELECT, DELETE ON DEPROV_SP.SYSPACKAGE TO DEPROV;
GRANT CREATE TEMPORARY TABLES ON DEPROV_SP.* TO DEPROV;
GRANT EXECUTE ON PROCEDURE DEPROV_SP.DEPROVISION_SCHEMA TO DEPROV;
GRANT DEPROV TO 'USER1'@'%';
