-- Stand-in for the teacher's database: the tables of the sample tasks in stubs/data/.
-- An H2 in-memory URL runs it on connecting: jdbc:h2:mem:schule;INIT=RUNSCRIPT FROM 'stubs/schule.sql'
DROP TABLE IF EXISTS NOTE;
DROP TABLE IF EXISTS SCHUELER;
DROP TABLE IF EXISTS KLASSE;
CREATE TABLE KLASSE (NAME VARCHAR(5) PRIMARY KEY, LEHRER VARCHAR(40));
CREATE TABLE SCHUELER (ID INT PRIMARY KEY, NAME VARCHAR(40), KLASSE VARCHAR(5) REFERENCES KLASSE(NAME), GEBURTSJAHR INT);
CREATE TABLE NOTE (SCHUELER INT REFERENCES SCHUELER(ID), FACH VARCHAR(20), NOTE DOUBLE);
INSERT INTO KLASSE VALUES ('10a', 'Frau Berg'), ('10b', 'Herr Koch');
INSERT INTO SCHUELER VALUES (1, 'Mia', '10a', 2010), (2, 'Ben', '10a', 2009), (3, 'Lea', '10b', 2010),
  (4, 'Tom', '10a', 2010), (5, 'Ida', '10b', 2009);
INSERT INTO NOTE VALUES (1, 'Mathe', 2.0), (2, 'Mathe', 3.0), (3, 'Mathe', 1.0), (4, 'Mathe', 4.0), (5, 'Mathe', 2.0),
  (1, 'Deutsch', 1.0), (2, 'Deutsch', 2.0), (3, 'Deutsch', 2.0);
