/*
 * Tests the Checker main window end to end, using real task files and two H2 in-memory databases.
 * Each test writes files into the data directory, builds Checker on the JavaFX thread, calls init
 * and then start, and clicks, types or fires buttons on its private controls, which it reaches by
 * reflection through feld. All work on controls goes through fx or tue, which run it on the FX
 * thread and wait until it and its follow-up tasks are done. Controls are found by field name, so
 * renaming a field in Checker breaks these tests only when they run.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import config.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the real main window (init and start) on task files and H2 in-memory databases that
 * the tests make, in data/ of Surefire's working directory (target/work).
 */
class CheckerTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps an H2 in-memory database alive after its last connection closes, so
     * the tables made in datenbanken stay there for the connections Checker opens later.
     */
    static final String DB = "jdbc:h2:mem:pruef;DB_CLOSE_DELAY=-1";
    static final String DB2 = "jdbc:h2:mem:zweite;DB_CLOSE_DELAY=-1";
    /**
     * Returns exactly the rows stored in t1@1, in ID order, so it counts as a correct solution
     * whenever the order matters.
     */
    static final String RICHTIG = "SELECT ID, NAME, WERT FROM T ORDER BY ID";

    /**
     * Both stay null in tests that never open a window, and schliessen then skips its cleanup.
     */
    Checker checker;
    Stage stage;

    @BeforeAll
    static void datenbanken() throws Exception {
        // Platform.startup may run only once per JVM, so it sits in a BeforeAll method;
        // setImplicitExit(false) keeps the toolkit running after each test hides its last window.
        Platform.startup(() -> {
        });
        Platform.setImplicitExit(false);
        try (Connection c = DriverManager.getConnection(DB)) {
            // The rows cover a quote and a backslash in NAME, a NULL in each of NAME and WERT, and
            // 100.0, which t1@1 stores as "100", so the comparison has to handle escaping, nulls
            // and number formatting.
            c.createStatement().execute("CREATE TABLE T (ID INT, NAME VARCHAR(10), WERT DOUBLE);"
                    + "INSERT INTO T VALUES (1, 'a\"b\\c', 1.0), (2, NULL, 2.5), (3, 'c', 100.0), (4, 'd', NULL)");
        }
        try (Connection c = DriverManager.getConnection(DB2)) {
            c.createStatement().execute("CREATE TABLE ANDERE (X INT)");
        }
    }

    @BeforeEach
    void leeresVerzeichnis() throws Exception {
        Config.url = "http://127.0.0.1:9/data/"; // no server listens there
        // Config.DATA may also be a plain file; the walk then yields only that path.
        if (new File(Config.DATA).exists()) {
            try (Stream<Path> s = Files.walk(Path.of(Config.DATA))) {
                // Reverse order puts every child path before its parent, so each directory is
                // already empty when it is deleted.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    @AfterEach
    void schliessen() throws Exception {
        // Both windows are hidden on the FX thread; neueDB is hidden as well because job9 leaves
        // the connections window open at some points.
        if (stage != null) {
            tue(() -> {
                stage.hide();
                Stage neueDB = feld("neueDB");
                neueDB.hide();
            });
            ((Config) feld("cfg")).dbSchliessen();
        }
    }

    /** t1@1 in A/B: all three flags set; t2@1 in A: solved, no flags. */
    static void aufgaben() throws Exception {
        new File(Config.DATA).mkdir();
        Files.writeString(Path.of("data/pfad.property"), "Internetsuche=false\n");
        // The spalten types are java.sql.Types codes (4 INTEGER, 12 VARCHAR, 8 DOUBLE); null cells
        // are written as "<null>", and row 3 is stored as "100" while the database holds 100.0.
        Files.writeString(Path.of("data/t1@1.json"), "{\"dateiname\":\"t1\",\"pfad\":\"A/B\",\"kategorien\":[],"
                + "\"aufgabe\":\"<b>Alle Zeilen</b>\",\"jdbc\":\"" + DB + "\",\"spaltennamenRelevant\":true,"
                + "\"tabellen\":[],\"version\":1,\"spaltentypenRelevant\":true,\"spalten\":[{\"name\":\"ID\",\"typ\":4},"
                + "{\"name\":\"NAME\",\"typ\":12},{\"name\":\"WERT\",\"typ\":8}],\"ergebnisse\":[[\"1\",\"a\\\"b\\\\c\",\"1.0\"],"
                + "[\"2\",\"<null>\",\"2.5\"],[\"3\",\"c\",\"100\"],[\"4\",\"d\",\"<null>\"]],\"loesung\":\"\","
                + "\"geloest\":false,\"reihenfolgeRelevant\":true}");
        // None of the three flags appears in this file, so job4 expects all of them to read as
        // false; the stored loesung is what shows up in the query field.
        Files.writeString(Path.of("data/t2@1.json"), "{\"dateiname\":\"t2\",\"pfad\":\"A\",\"kategorien\":[],"
                + "\"aufgabe\":\"x\",\"jdbc\":\"" + DB2 + "\",\"tabellen\":[],\"version\":1,\"spalten\":[],"
                + "\"ergebnisse\":[],\"loesung\":\"SELECT 1\",\"geloest\":true}");
    }

    /**
     * Exceptions thrown by c reach the test as ExecutionException from get, and a task that takes
     * longer than 30 seconds ends in TimeoutException; either way the test fails.
     */
    static <T> T fx(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<>(c);
        Platform.runLater(f);
        T erg = f.get(30, TimeUnit.SECONDS);
        // runLater runs tasks in FIFO order, so danach finishes only after every task that c
        // queued directly. Tasks queued later by those tasks are not waited for.
        FutureTask<T> danach = new FutureTask<>(() -> null); // lets runLater calls of c run too
        Platform.runLater(danach);
        danach.get(30, TimeUnit.SECONDS);
        return erg;
    }

    /**
     * Works like Runnable but may throw checked exceptions, so steps can call feld directly.
     */
    interface Schritt {
        void run() throws Exception;
    }

    /**
     * Wraps a void step for fx and waits for it in the same way.
     */
    static void tue(Schritt s) throws Exception {
        fx(() -> {
            s.run();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    <T> T feld(String name) throws Exception {
        Field f = Checker.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(checker);
    }

    /**
     * Constructor and start run on the FX thread, while init runs on the test thread, as the
     * JavaFX launcher does. The Stage has to be created on the FX thread.
     */
    void starten() throws Exception {
        checker = fx(Checker::new);
        checker.init();
        stage = fx(Stage::new);
        tue(() -> checker.start(stage));
    }

    String tabellen() throws Exception {
        // List.toString gives text such as "[T]", which the tests compare as a plain string.
        return fx(() -> ((ListView<String>) feld("tabellen")).getItems().toString());
    }

    String info() throws Exception {
        return fx(() -> ((Label) feld("info")).getText());
    }

    Text knoten(String name) throws Exception {
        // If no node has that name, suche returns null and getValue throws, so the test fails.
        return fx(() -> suche(((TreeView<Text>) feld("tree")).getRoot(), name).getValue());
    }

    /**
     * Depth-first pre-order search by displayed text; the first match wins, and null means no
     * match anywhere in the subtree.
     */
    static TreeItem<Text> suche(TreeItem<Text> ti, String name) {
        if (ti.getValue().getText().equals(name)) {
            return ti;
        }
        return ti.getChildren().stream().map(t -> suche(t, name)).filter(t -> t != null).findFirst().orElse(null);
    }

    static boolean fett(Text t) {
        // Solved tasks are drawn bold, which shows up in the font's style name.
        return t.getFont().getStyle().contains("Bold");
    }

    void klick(String task, MouseButton taste) throws Exception {
        // The node is looked up in a separate FX call, and then MOUSE_PRESSED is fired straight at
        // its Text. primaryButtonDown or secondaryButtonDown is set to match taste, with one click
        // at 0,0.
        Text t = knoten(task);
        tue(() -> {
            t.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, taste, 1, false, false, false, false,
                    taste == MouseButton.PRIMARY, false, taste == MouseButton.SECONDARY, false, false, false, null));
        });
    }

    String flaggen() throws Exception {
        // Gives the three check boxes as "true true true" in the order column names, column types,
        // row order.
        return fx(() -> ((CheckBox) feld("spaltennamenRelevant")).isSelected() + " "
                + ((CheckBox) feld("spaltentypenRelevant")).isSelected() + " "
                + ((CheckBox) feld("reihenfolgeRelevant")).isSelected());
    }

    /**
     * Button.fire runs the handler synchronously, and fx also waits for its queued follow-ups, so
     * info then holds the final message.
     */
    String anfragen(String sql) throws Exception {
        tue(() -> {
            ((TextArea) feld("anfrage")).setText(sql);
            ((Button) feld("anfragen")).fire();
        });
        return info();
    }

    @Test
    void job1ErsterStartOhneDataUndOhneServer() throws Exception {
        starten();
        // init creates the data directory, which leeresVerzeichnis deleted before the test.
        assertTrue(new File(Config.DATA).isDirectory());
        assertTrue(stage.isShowing());
        ChoiceBox<String> db = feld("datenbank");
        assertEquals(4, db.getItems().size());
    }

    @Test
    void job1OhneBeschreibbaresDataKeinStart() throws Exception {
        // A plain file named data blocks creating the directory, so init must leave startok false.
        Files.writeString(Path.of(Config.DATA), "kein Ordner");
        checker = fx(Checker::new);
        checker.init();
        assertFalse((boolean) feld("startok"));
        // With stage still null, schliessen skips the cleanup for this Checker, which never had a
        // window.
        checker = null;
        Files.delete(Path.of(Config.DATA));
    }

    @Test
    void job2BaumSortiertGeloestFett() throws Exception {
        aufgaben();
        starten();
        TreeView<Text> tree = feld("tree");
        // The path A/B of t1 gives nested folder nodes, and under A the folder B sorts before the
        // task t2@1.
        TreeItem<Text> a = tree.getRoot().getChildren().get(0);
        assertEquals("A", a.getValue().getText());
        assertEquals("B", a.getChildren().get(0).getValue().getText());
        assertEquals("t2@1", a.getChildren().get(1).getValue().getText());
        assertTrue(fett(knoten("t2@1")));
        assertFalse(fett(knoten("t1@1")));
    }

    @Test
    void job2UnlesbareDateiVerhindertStartNicht() throws Exception {
        aufgaben();
        // An empty file cannot be read as a task; start must still show the window and load the
        // other tasks.
        Files.writeString(Path.of("data/leer@1.json"), "");
        starten();
        assertTrue(stage.isShowing());
        assertFalse(fett(knoten("t1@1")));
    }

    @Test
    void job4AufgabeOeffnenMitKlickUndPfeiltaste() throws Exception {
        aufgaben();
        starten();
        klick("t1@1", MouseButton.PRIMARY);
        assertEquals("t1", fx(() -> ((Label) feld("dateiname")).getText()));
        assertEquals("true true true", flaggen());
        assertEquals("Datenbankverbindung aufgebaut", info());
        assertEquals(DB, fx(() -> ((ChoiceBox<String>) feld("datenbank")).getValue()));
        assertEquals("[T]", tabellen());

        TreeView<Text> tree = feld("tree");
        tue(() -> {
            tree.getSelectionModel().select(suche(tree.getRoot(), "t2@1"));
            // Checker opens the selected task when a key is released, so the test selects t2@1
            // itself and only fires a DOWN release.
            tree.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DOWN, false, false, false, false));
        });
        assertEquals("t2", fx(() -> ((Label) feld("dateiname")).getText()));
        assertEquals("false false false", flaggen()); // missing in the file
        assertEquals("SELECT 1", fx(() -> ((TextArea) feld("anfrage")).getText()));
        assertEquals("[ANDERE]", tabellen());
    }

    @Test
    void job5RichtigeAnfrageWirdGeloest() throws Exception {
        aufgaben();
        starten();
        klick("t1@1", MouseButton.PRIMARY);
        // A correct answer marks the task bold and saves it with geloest true and the query as its
        // solution.
        assertEquals("Ergebnis ist korrekt", anfragen(RICHTIG));
        assertTrue(fett(knoten("t1@1")));
        String datei = Files.readString(Path.of("data/t1@1.json"));
        assertTrue(datei.contains("\"geloest\":true"), datei);
        assertTrue(datei.contains(RICHTIG), datei);
    }

    @Test
    void job5RegelnDesVergleichs() throws Exception {
        aufgaben();
        Files.writeString(Path.of("data/t5@1.json"), "{\"dateiname\":\"t5\",\"pfad\":\"A\",\"kategorien\":[],"
                + "\"aufgabe\":\"\",\"jdbc\":\"" + DB + "\",\"tabellen\":[],\"version\":1,\"spalten\":[{\"name\":\"X\","
                + "\"typ\":4}],\"ergebnisse\":[[\"1\"],[\"2\"],[\"1\"]],\"loesung\":\"\",\"geloest\":false,"
                + "\"reihenfolgeRelevant\":true}");
        starten();
        // The query gives IDs 1, 2, 2, 1 (3 becomes 2 and 4 becomes 1) against the expected 1, 2,
        // 1, so exactly one row counts as wrong and none as missing.
        klick("t5@1", MouseButton.PRIMARY); // a surplus row before the second of two equal rows
        assertEquals("1 falsche Zeilen im Ergebnis.\n",
                anfragen("SELECT CASE ID WHEN 3 THEN 2 WHEN 4 THEN 1 ELSE ID END X FROM T ORDER BY ID"));
        klick("t1@1", MouseButton.PRIMARY);
        // The column count is checked first: two columns against three.
        assertEquals("Falsche Spaltenzahl im Ergebnis, erwartet: 3", anfragen("SELECT ID, NAME FROM T"));
        // The type is checked before names and values; casting WERT to INT gives INTEGER where
        // DOUBLE is expected.
        assertEquals("falscher Typ von Spalte 3, erwartet: DOUBLE gefunden: INTEGER\n",
                anfragen("SELECT ID, NAME, CAST(WERT AS INT) WERT FROM T ORDER BY ID"));
        // The alias N makes only the name of column 2 differ.
        assertEquals("falscher Name von Spalte 2, erwartet: NAME gefunden: N\n",
                anfragen("SELECT ID, NAME || '' N, WERT FROM T ORDER BY ID"));
        // With row 3 stored as "100", 100.2 is rejected as one wrong row and one missing row,
        // while 99.91 on the next query passes. The tolerance therefore lies between a difference
        // of 0.09 and one of 0.2.
        assertTrue(anfragen("SELECT ID, NAME, CASE ID WHEN 3 THEN 100.2 ELSE WERT END WERT FROM T ORDER BY ID")
                .startsWith("1 falsche Zeilen im Ergebnis.\nEs fehlen 1 Zeilen im Ergebnis.\n"));
        assertEquals("Ergebnis ist korrekt",
                anfragen("SELECT ID, NAME, CASE ID WHEN 3 THEN 99.91 ELSE WERT END WERT FROM T ORDER BY ID"));
        assertTrue(fett(knoten("t1@1")));
        // With the order relevant, ID DESC places three of the four rows at the wrong position;
        // this message ends in a space, not a newline.
        assertEquals("Es werden 3 Zeilen in falscher Reihenfolge ausgegeben. ",
                anfragen("SELECT ID, NAME, WERT FROM T ORDER BY ID DESC"));
        // The extra row with ID 0 is reported as one wrong row; the four expected rows are all
        // present.
        assertEquals("1 falsche Zeilen im Ergebnis.\n",
                anfragen("SELECT ID, NAME, WERT FROM T UNION ALL SELECT 0, 'x', CAST(0 AS DOUBLE) ORDER BY 1"));
        // NULL against the stored "100" fails like a wrong value, and the task, solved two steps
        // earlier, loses its bold marking.
        assertTrue(anfragen("SELECT ID, NAME, CASE ID WHEN 3 THEN NULL ELSE WERT END WERT FROM T ORDER BY ID")
                .startsWith("1 falsche Zeilen im Ergebnis.\nEs fehlen 1 Zeilen im Ergebnis.\n"));
        assertFalse(fett(knoten("t1@1")));
        // An SQL error is shown with the database's own message.
        assertTrue(anfragen("SELECT * FROM GIBTESNICHT").startsWith("Table \"GIBTESNICHT\" not found"));
    }

    @Test
    void job6Speichern() throws Exception {
        aufgaben();
        starten();
        klick("t1@1", MouseButton.PRIMARY);
        tue(() -> {
            ((TextArea) feld("anfrage")).setText("SELECT 2");
            ((Button) feld("speichern")).fire();
        });
        assertTrue(info().startsWith("erfolgreich gespeichert an "));
        String datei = Files.readString(Path.of("data/t1@1.json"));
        // Saving writes the query as loesung and keeps the task's JDBC URL in the file.
        assertTrue(datei.contains("\"loesung\":\"SELECT 2\"") && datei.contains(DB), datei);

        Files.delete(Path.of("data/t1@1.json"));
        // A directory under the file's name makes the write fail, which must be reported in info.
        Files.createDirectory(Path.of("data/t1@1.json"));
        tue(() -> ((Button) feld("speichern")).fire());
        assertTrue(info().startsWith("Schreiben von Json gescheitert: "), info());
    }

    @Test
    void job7Loeschen() throws Exception {
        aufgaben();
        for (String t : new String[] {"t3", "t4"}) {
            // t3 and t4 are copies of t2 with only the dateiname changed.
            Files.writeString(Path.of("data/" + t + "@1.json"),
                    Files.readString(Path.of("data/t2@1.json")).replace("\"t2\"", "\"" + t + "\""));
        }
        starten();
        // the task shown stays the one saved, whichever file the rebuilt tree loads last
        for (String[] paar : new String[][] {{"t1@1", "t3@1"}, {"t2@1", "t4@1"}}) {
            // The left click opens the first task of the pair; the right click deletes the second
            // one, not the one that is open.
            klick(paar[0], MouseButton.PRIMARY);
            klick(paar[1], MouseButton.SECONDARY);
            assertEquals("Loeschen erfolgreich.", info());
            assertFalse(new File("data/" + paar[1] + ".json").exists());
            assertNull(fx(() -> suche(((TreeView<Text>) feld("tree")).getRoot(), paar[1])));
            // Saving after the delete must still write into the opened task's file.
            tue(() -> {
                ((TextArea) feld("anfrage")).setText("SELECT 5");
                ((Button) feld("speichern")).fire();
            });
            assertTrue(Files.readString(Path.of("data/" + paar[0] + ".json")).contains("SELECT 5"));
        }
    }

    @Test
    void job8DatenbankWaehlen() throws Exception {
        aufgaben();
        starten();
        ChoiceBox<String> db = feld("datenbank");
        // Choosing DB2 connects to it and lists its tables.
        tue(() -> db.setValue(DB2));
        assertEquals("Datenbankverbindung aufgebaut", info());
        assertEquals("[ANDERE]", tabellen());
        // The first entry of the choice cannot be connected, so info shows the connection error.
        tue(() -> db.setValue(db.getItems().get(0)));
        assertTrue(info().startsWith("Verbindungsproblem: "), info());
    }

    @Test
    void job9VerbindungenVerwalten() throws Exception {
        aufgaben();
        starten();
        klick("t1@1", MouseButton.PRIMARY);
        // dbNeu opens the connections window and hides the main window.
        tue(() -> ((Button) feld("dbNeu")).fire());
        Stage neueDB = feld("neueDB");
        assertTrue(neueDB.isShowing() && !stage.isShowing());
        // Controls are reached by position: 1 the JDBC field, 2 the check button, 3 the result
        // label, 5 the list, 6 the back button.
        var teile = neueDB.getScene().getRoot().getChildrenUnmodifiable();
        TextField jdbc = (TextField) teile.get(1);
        Button pruefe = (Button) teile.get(2);
        Label ergebnis = (Label) teile.get(3);
        ListView<String> liste = (ListView<String>) teile.get(5);
        // setText fires no key events, so pruefen fires a KEY_RELEASED on the field itself to
        // enable the check button.
        assertTrue(pruefe.isDisabled());
        Callable<String> pruefen = () -> {
            jdbc.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, false, false, false));
            pruefe.fire();
            return ergebnis.getText();
        };
        tue(() -> jdbc.setText("jdbc:h2:mem:dritte"));
        assertEquals("Erfolgreich eingetragen", fx(pruefen));
        // A URL that is already in the list is not added again.
        assertEquals("Nicht eingetragen, da schon vorhanden", fx(pruefen));
        tue(() -> jdbc.setText("jdbc:gibtesnicht:x"));
        // DriverManager finds no driver for an unknown JDBC prefix, and its message is shown.
        assertTrue(fx(pruefen).startsWith("Verbindungsproblem: No suitable driver"));
        tue(() -> ((Button) teile.get(6)).fire());
        assertTrue(stage.isShowing() && !neueDB.isShowing());
        // Back in the main window, the opened task's database must still answer queries.
        assertEquals("Ergebnis ist korrekt", anfragen(RICHTIG));

        tue(() -> {
            ((Button) feld("dbNeu")).fire();
            // A primary click on a list entry takes over that URL as the current database and
            // returns to the main window.
            liste.getSelectionModel().select(DB2);
            liste.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false,
                    false, false, true, false, false, false, false, false, null));
        });
        assertTrue(stage.isShowing() && !neueDB.isShowing());
        assertEquals(DB2, fx(() -> ((ChoiceBox<String>) feld("datenbank")).getValue()));
        assertEquals("[ANDERE]", tabellen());

        tue(() -> {
            // The loop runs once for each entry present at the start, and each secondary click
            // removes the first entry; an empty list then shows a placeholder entry.
            for (int i = liste.getItems().size(); i > 0; i--) {
                liste.getSelectionModel().select(0);
                liste.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.SECONDARY, 1, false,
                        false, false, false, false, false, true, false, false, false, null));
            }
        });
        assertEquals("[Keine Verbindung bisher eingetragen]", liste.getItems().toString());
    }

    @Test
    void job10SchliessenUndWiederaufnehmen() throws Exception {
        aufgaben();
        starten();
        klick("t1@1", MouseButton.PRIMARY);
        Config cfg = feld("cfg");
        // Changes the query, the list of connections and the chosen database, then saves them the
        // way closing the window does; store must return null here.
        tue(() -> {
            ((TextArea) feld("anfrage")).setText("SELECT 3");
            // Adds a third URL to the connections that the restart must bring back.
            cfg.dbVerbindungPruefen("jdbc:h2:mem:dritte");
            ((ChoiceBox<String>) feld("datenbank")).setValue(DB2);
            // what the close handler does before System.exit
            Method fuelleTask = Checker.class.getDeclaredMethod("fuelleTask");
            // fuelleTask is private, so it is called by reflection.
            fuelleTask.setAccessible(true);
            fuelleTask.invoke(checker);
            assertNull(Config.store(cfg));
        });
        // A new Checker must restore the query, database, connections and selected task from what
        // store wrote.
        schliessen();
        starten();
        assertEquals("SELECT 3", fx(() -> ((TextArea) feld("anfrage")).getText()));
        assertEquals(DB2, fx(() -> ((ChoiceBox<String>) feld("datenbank")).getValue()));
        assertTrue(fx(() -> ((ChoiceBox<String>) feld("datenbank")).getItems().contains("jdbc:h2:mem:dritte")));
        assertEquals("t1@1", fx(() -> ((TreeView<Text>) feld("tree")).getSelectionModel().getSelectedItem()
                .getValue().getText()));
        // the task's own database again
        klick("t1@1", MouseButton.PRIMARY);
        // Opening t1@1 again switches the connection from DB2 back to DB.
        assertEquals("[T]", tabellen());
    }

    @Test
    void job3NeueAufgabenVomServerBlau() throws Exception {
        // basedir points to the project directory, which holds the stub server script, its data
        // and its property file.
        String stubs = System.getProperty("basedir") + "/stubs";
        new File(Config.DATA).mkdir();
        Files.copy(Path.of(stubs, "pfad.property"), Path.of("data/pfad.property"));
        // The stub must start cleanly; the finally block stops it even when starten fails.
        assertEquals(0, new ProcessBuilder("sh", stubs + "/server.sh", "start").inheritIO().start().waitFor());
        try {
            starten();
        } finally {
            new ProcessBuilder("sh", stubs + "/server.sh", "stop").inheritIO().start().waitFor();
        }
        // Each file served by the stub must be saved unchanged apart from surrounding whitespace,
        // and its tree node must be drawn with a blue stroke.
        for (String name : new File(stubs, "data").list()) {
            assertEquals(Files.readString(Path.of(stubs, "data", name)).trim(),
                    Files.readString(Path.of(Config.DATA, name)));
            assertEquals(Color.BLUE, knoten(name.replace(".json", "")).getStroke());
        }
    }
}
