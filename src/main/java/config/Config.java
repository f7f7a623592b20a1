/*
 * Holds the program's settings and its live database state: the list of JDBC connection strings,
 * the active one, the current Task and the web-lookup switch. load and store move a Config to and
 * from data/cfg.xml with java.beans XMLDecoder and XMLEncoder. initDB reads a property file and
 * loads driver classes. dbNutzen then opens the connection and collects table names, and anfragen
 * runs queries on that connection. Tasks are read and written as JSON files under data through
 * Jsontransformer, and dateiLaden swaps in a task and tells the caller whether to reconnect.
 */
package config;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlTransient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import task.Spalte;
import task.Task;

/**
 * Verwaltet die Konfiguration des Programms
 * 
 */
public class Config {

    public static final String DATA = "data";
    public static final String CFG = "cfg.xml";
    /**
     * Resolves to data/cfg.xml, relative to the working directory.
     */
    public static final String CONFIG = DATA + "/" + CFG;
    /**
     * Mutable base address for listing and downloading files; initDB overwrites it from the
     * property Webseite.
     */
    public static String url = "http://aufgaben.example/data/";
    /**
     * Observable, so a bound list view sees every add and remove; holds DUMMY whenever no real
     * connection string is present.
     */
    private ObservableList<String> dbs = FXCollections.observableArrayList();
    private String aktiveDB;
    /**
     * Placeholder stored in dbs and aktiveDB when no real entry exists; dbHinzu removes it again.
     */
    private static final String DUMMY = "Keine Verbindung bisher eingetragen";
    private Task task = new Task();
    /**
     * Defaults to true and is replaced by initDB from the property Internetsuche.
     */
    private boolean internetsuche = true;

    @XmlTransient
    private transient Connection con;
    @XmlTransient
    private transient List<Spalte> spalten;
    @XmlTransient
    private transient List<String> tabellen;
    @XmlTransient
    private transient List<List<String>> ergebnisse;
    @XmlTransient
    private transient Map<String, String> netzdateien = new HashMap<>(); // was enthaelt das Web?

    /**
     * Prueft, was im Netz zur Verfuegung steht.
     * 
     * @return die im Netz vorhandenen Dateinamen
     */
    public Set<String> imNetzVorhanden() {
        // Fetches the page at url with Jsoup and stores each anchor; on failure the returned set
        // holds only what earlier calls stored, and it is a live view of the map.
        try {
            final Document doc = Jsoup.connect(url).get();
            final Elements el = doc.getElementsByTag("a");
            // The first five anchors are skipped, so a page with five or fewer links adds nothing.
            for (int i = 5; i < el.size(); i++) {
                netzdateien.put(el.get(i).text(), el.get(i).attr("href"));
            }
        } catch (final IOException ex) {
            System.err.println("Keine Verbindung zur Web-Seite moeglich");
        }
        return netzdateien.keySet();
    }
    
    /**
     * Downloads a file listed by imNetzVorhanden and stores it under data as f; only the first
     * line of the remote content is copied, and errors are printed, not thrown.
     */
    public void netzdateiLaden(String f){
        BufferedReader in = null;
        try {
            // Canonical paths make ziel lie inside data: data/a.json passes, while "../a.json"
            // resolves outside, throws, and ends in the outer catch.
            final File basis = new File(DATA).getCanonicalFile();
            final File ziel = new File(basis, f).getCanonicalFile();
            if (!ziel.getPath().startsWith(basis.getPath() + File.separator)) {
                throw new IOException("Ungueltiger Dateiname: " + f);
            }
            in = new BufferedReader(new InputStreamReader(new URL(url + netzdateien.get(f)).openStream(), "UTF-8"));
            final String json = in.readLine();
            in.close();
            
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(ziel, Charset.forName("UTF-8")));
                writer.write(json);
            } catch (final Exception ex) {
                System.err.println("Schreiben von Json gescheitert: " + ex);
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (final IOException ex) {
                    System.err.println("Schreiben von Json gescheitert: " + ex);
                }
            }
        } catch (Exception ex){
            System.err.println("Laden von Datei " + f + " gescheitert.");
            if(in != null){
                try {
                    in.close();
                } catch (IOException ex1) {
                    System.err.println("Schliessen von Stream gescheitert.");
                }
            }
        }
    }

    /**
     * Liest die Property-Datei und laedt die bekannten JDBC-Treiber
     *
     * @return ob mindestens ein Treiber geladen werden konnte
     */
    public boolean initDB() {
        // Reads data/pfad.property: Webseite replaces url, Datenbank names an extra driver class,
        // and Internetsuche becomes false for any value other than "true" ignoring case; a missing
        // file keeps the defaults.
        final Properties prop = new Properties();
        final String propFileName = "pfad.property";
        String neueDB = null;
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(DATA + "/" + propFileName))) {
            prop.load(inputStream);
            url = prop.getProperty("Webseite", url);
            neueDB = prop.getProperty("Datenbank");
            internetsuche = Boolean.valueOf(prop.getProperty("Internetsuche", "true"));
        } catch (final IOException ex) {
            System.err.println("keine Property-Datei");
        }
        int count = 0;
        final List<String> treiber = new ArrayList<>();
        // Copies the built-in driver names into a modifiable list so the extra driver can be
        // appended.
        Arrays.asList("org.apache.derby.jdbc.ClientDriver", "org.h2.Driver", "oracle.jdbc.OracleDriver", "com.mysql.jdbc.Driver", "org.postgresql.Driver")
                .forEach((driver) -> {
                    treiber.add(driver);
                });
        // Datenbank is a driver class name here, not a connection string, and is added only if not
        // already listed.
        if (neueDB != null && !treiber.contains(neueDB)) {
            treiber.add(neueDB); //nachtraeglich alternative DB bekannt machen
        }
        for (final String db : treiber) {
            try {
                // Loading and instantiating the class lets the driver register with DriverManager;
                // failures are ignored, so count is the number of classes that loaded.
                Class.forName(db).getDeclaredConstructor().newInstance(); // JDBC-Treiber laden
                count++;
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException |
                    IllegalArgumentException | InvocationTargetException | NoSuchMethodException |
                    SecurityException e) {
            }
        }
        // Seeds sample connection strings only when the list has no entries, so entries from a
        // loaded cfg.xml stay as they are.
        if (dbs.isEmpty()) {
            this.dbHinzu("jdbc:derby://localhost:1527/F:\\workspaces\\datenbanken\\Mondial");
            this.dbHinzu("jdbc:derby://localhost:1527/Mondial;user=nutzer;password=<PASSWORD>");
            this.dbHinzu("jdbc:oracle:thin:user/password@localhost:1521:xe");
            this.dbHinzu("jdbc:h2:tcp://localhost/~/test;USER=sa;PASSWORD=");
        }
        // true once at least one driver class was loaded.
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops DUMMY so the placeholder never sits beside a real entry; duplicates are not checked
     * here, so callers test contains first.
     */
    public void dbHinzu(final String db) {
        if (!dbs.isEmpty()) {
            dbs.remove(DUMMY);
        }
        dbs.add(db);
    }

    public void removeDB(final String db) {
        dbs.remove(db);
        /**
         * Wenn letzte DB geloescht, dann Dummy setzen
         */
        pruefeLeer();
    }

    /**
     * Wenn leer, dann Dummy setzen
     */
    private void pruefeLeer() {
        // Also sets aktiveDB to DUMMY, so an emptied list leaves no stale active entry.
        if (dbs.isEmpty()) {
            aktiveDB = DUMMY;
            dbs.add(aktiveDB);
        }
    }

    /**
     * Eine neue Verbindung pruefen und dann ergaenzen
     *
     * @param jdbc
     * @return Meldung ueber Erfolg/Misserfolg
     */
    public String dbVerbindungPruefen(final String jdbc) {
        // Strings already listed are rejected without opening a connection.
        if (dbs.contains(jdbc)) {
            return "Nicht eingetragen, da schon vorhanden";
        }
        // The test connection is closed by try-with-resources, and the string is added only if
        // connecting succeeded.
        try (Connection test = DriverManager.getConnection(jdbc)) {
            this.dbHinzu(jdbc);
            return "Erfolgreich eingetragen";
        } catch (final SQLException ex) {
            System.err.println("INFO: " + ex);
            return "Verbindungsproblem: " + ex.getMessage();
        }
    }

    /**
     * Eine Datei auswaehlen, Task lesen und DB-Verbindung aufbauen
     *
     * @param file
     * @return boolean, ob Verbindung neu aufgebaut wurde
     */
    public boolean dateiLaden(final File file) {
        boolean erg = false; //standardmaessig kein Neuaufbau
        final Jsontransformer js = new Jsontransformer();
        final Task gelesen = js.taskLesen(file.getName());
        if (gelesen == null) { //nicht lesbar: bisheriger Task bleibt
            return false;
        }
        task = gelesen;
        final String db = task.getJdbc();
        if (db != null && !db.equals("") && !db.equals(aktiveDB)) {
            aktiveDB = db;
            erg = true;
        } else {
            try {
                if (con == null || con.isClosed()) {
                    erg = true;
                }
            } catch (SQLException ex) {
                System.err.println("INFO: " + ex);
                erg = true;
            }
        }
        // Keeps the active string in the list so it can be chosen there.
        if (!dbs.contains(aktiveDB)) {
            this.dbHinzu(aktiveDB);
        }
        return erg;
    }

    /**
     * Saves in both cases, but returns true only when the flag changed from unsolved to solved.
     */
    public boolean taskGeloest() {
        if (!task.isGeloest()) {
            task.setGeloest(true);
            speichereTask();
            return true;
        }
        this.speichereTask();
        return false;
    }

    /**
     * Only clears the flag; unlike taskGeloest it does not save.
     */
    public boolean taskNichtGeloest() {
        if (task.isGeloest()) {
            task.setGeloest(false);
            return true;
        }
        return false;
    }

    public String taskDateiname() {
        if (task == null || task.getDateiname() == null) {
            return "";
        }
        // Same name@version pattern that Jsontransformer uses for file names, without ".json".
        return task.getDateiname() + "@" + task.getVersion();
    }

    /**
     * Reports failure as a message instead of throwing.
     */
    public String dateiLoeschen(final File file) {
        String erg = "Loeschen erfolgreich.";
        if (!file.delete()) {
            erg = " Datei konnte nicht geloescht werden.";
        }
        return erg;
    }

    /**
     * Returns null on success, otherwise the error message.
     */
    public String speichereTask() {
        final Jsontransformer js = new Jsontransformer();
        return js.taskSchreiben(task);
    }

    /**
     * Returns null on success, else a message. The same open connection is reused with tabellen
     * unchanged; otherwise the old one is closed, the new one opened, and tabellen refilled.
     */
    public String dbNutzen(final String jdbc) {
        try {
            if (this.con != null && !this.con.isClosed() && jdbc.equals(this.aktiveDB)) {
                return null;
            }
            // Passwort nicht im Klartext ausgeben
            System.out.println("jdbc: " + String.valueOf(jdbc).replaceAll("(?i)(password=)[^;&]*", "$1***"));
            this.tabellen = new ArrayList<>();
            if (this.con != null) {
                this.con.close();
            }
            this.con = DriverManager.getConnection(jdbc);
            this.aktiveDB = jdbc;
            final ResultSet rs = this.con.getMetaData().getTables(null, null, "%", null);
            while (rs.next()) {
                // Column 4 is TABLE_TYPE and column 3 TABLE_NAME, so only entries of type TABLE
                // are listed, not views or system tables.
                if (rs.getString(4).equals("TABLE")) {
                    this.tabellen.add(rs.getString(3));
                }
            }
            rs.close();
            return null;
        } catch (final SQLException ex) {
            dbSchliessen();
            this.con = null;
            this.aktiveDB = DUMMY;
            System.err.println("INFO: " + ex);
            return "Verbindungsproblem: " + ex.getMessage();
        }
    }

    /**
     * Records the query as the solution before running it, so failing queries are stored too.
     * Needs a connection from dbNutzen. Columns are read 1-based, and SQL NULL becomes "<null>";
     * for example a result of 2 columns and 3 rows gives 2 Spalte entries and 3 lists of 2
     * strings.
     */
    public List<List<String>> anfragen(final String anfrage) throws Exception {
        final List<List<String>> ergebnis = new ArrayList<>();
        this.spalten = new ArrayList<>();
        task.setLoesung(anfrage); //eingetragene Loesung ist immer die letzte Anfrage
        try (final Statement st = this.con.createStatement(); final ResultSet rs = st.executeQuery(anfrage)) {
            final ResultSetMetaData rsmd = rs.getMetaData();

            final int spalten = rsmd.getColumnCount();
            for (int i = 1; i <= spalten; i++) {
                final String name = rsmd.getColumnName(i);
                final int typ = rsmd.getColumnType(i);
                this.spalten.add(new Spalte(name, typ));
            }
            while (rs.next()) {
                final List<String> tmp = new ArrayList<>();
                for (int i = 1; i <= spalten; i++) {
                    final String erg = rs.getString(i);
                    if (erg != null) {
                        tmp.add(erg);
                    } else {
                        tmp.add("<null>");
                    }
                }
                ergebnis.add(tmp);
            }
            rs.close();
            this.ergebnisse = ergebnis;
            return ergebnis;
        } catch (final Exception ex) {
            System.err.println("INFO: " + ex);
            throw ex;
        }

    }

    /**
     * Leaves the con field set; dbNutzen nulls it itself after a failure.
     */
    public void dbSchliessen() {
        if (con != null) {
            try {
                con.close();
            } catch (final SQLException ex) {
                System.err.println("Problem DB zu schliessen.");
            }
        }
    }

    /**
     * Returns null when data/cfg.xml is missing; other errors are not caught here.
     */
    public static Config load() {
        try (XMLDecoder in = new XMLDecoder(
                new BufferedInputStream(new FileInputStream(CONFIG)))) {
            return (Config) in.readObject();
        } catch (final FileNotFoundException e) {
            System.err.println("INFO: " + e);
            return null;
        }
    }

    /**
     * Returns null on success, or the message when the file cannot be opened, for example if data
     * does not exist.
     */
    public static String store(final Config cfg) {
        try (XMLEncoder out = new XMLEncoder(
                new BufferedOutputStream(new FileOutputStream(CONFIG)))) {
            out.writeObject(cfg);
            return null;
        } catch (final FileNotFoundException e) {
            return e.getMessage();
        }
    }

    public ObservableList<String> getDbs() {
        return dbs;
    }

    /**
     * Unlike getDbs, puts DUMMY in first when the list is empty.
     */
    public ObservableList<String> holeDbs() {
        pruefeLeer();
        return dbs;
    }

    public void setDbs(ObservableList<String> dbs) {
        this.dbs = dbs;
    }

    public String getAktiveDB() {
        return aktiveDB;
    }

    public void setAktiveDB(String aktiveDB) {
        this.aktiveDB = aktiveDB;
    }

    public List<Spalte> getSpalten() {
        return spalten;
    }

    public void setSpalten(List<Spalte> spalten) {
        this.spalten = spalten;
    }

    public List<String> getTabellen() {
        return tabellen;
    }

    public void setTabellen(List<String> tabellen) {
        this.tabellen = tabellen;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public boolean isInternetsuche() {
        return internetsuche;
    }

    public void setInternetsuche(boolean internetsuche) {
        this.internetsuche = internetsuche;
    }
}
