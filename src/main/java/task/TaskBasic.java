/*
 * Holds the data needed to show a task in a list: file name, path, categories, task text, a jdbc
 * string, table names, a version and three relevance flags. The two lists start empty and can be
 * changed one name at a time or replaced as a whole. The getters return the live lists, so changes
 * a caller makes show up in the object. Task extends this class and reads and writes these
 * protected fields directly in its JSON conversion.
 */
package task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Diese Klasse umfasst alle Daten, die benötigt werden,
 * um einen Task innerhalb einer Liste zu repräsentieren
 *
 */
public class TaskBasic implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * String fields start empty rather than null, which Task.toJson depends on because its builder
     * rejects null.
     */
    protected String dateiname = "";
    protected String pfad = "";
    /**
     * Both lists are created empty in the constructor; setKategorien and setTabellen replace the
     * reference without copying it.
     */
    protected List<String> kategorien;
    protected String aufgabe = "";
    protected String jdbc = "";
    protected boolean spaltennamenRelevant;
    protected List<String> tabellen;
    /**
     * Zero until set; Task.fromJson fills it from the required "version" key.
     */
    protected int version;
    protected boolean spaltentypenRelevant;
    /**
     * The three flags default to false, the same value Task.fromJson uses when their keys are
     * missing.
     */
    protected boolean reihenfolgerelevant;

    public TaskBasic() {
        kategorien = new ArrayList<>();
        tabellen = new ArrayList<>();
    }

    /**
     * Duplicates are kept, so adding the same name twice stores it twice.
     */
    public void addKategorie(String s) {
        kategorien.add(s);
    }
    /**
     * List.remove(Object) drops only the first equal entry and leaves the list unchanged when the
     * name is absent; removeTabelle behaves the same way.
     */
    public void removeKategorie(String s) {
        kategorien.remove(s);
    }

    public void addTabelle(String s) {
        tabellen.add(s);
    }
    public void removeTabelle(String s) {
        tabellen.remove(s);
    }

    public String getDateiname() {
        return dateiname;
    }

    public void setDateiname(String name) {
        this.dateiname = name;
    }

    public List<String> getKategorien() {
        return kategorien;
    }

    public void setKategorien(List<String> kategorien) {
        this.kategorien = kategorien;
    }

    public String getAufgabe() {
        return aufgabe;
    }

    public void setAufgabe(String aufgabe) {
        this.aufgabe = aufgabe;
    }

    public List<String> getTabellen() {
        return tabellen;
    }

    public void setTabellen(List<String> tabellen) {
        this.tabellen = tabellen;
    }

    public String getPfad() {
        return pfad;
    }

    public void setPfad(String pfad) {
        this.pfad = pfad;
    }

    public boolean isSpaltennamenRelevant() {
        return spaltennamenRelevant;
    }

    public void setSpaltennamenRelevant(boolean spaltennamenRelevant) {
        this.spaltennamenRelevant = spaltennamenRelevant;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getJdbc() {
        return jdbc;
    }

    public void setJdbc(String jdbc) {
        this.jdbc = jdbc;
    }

    public boolean isSpaltentypenRelevant() {
        return spaltentypenRelevant;
    }

    public void setSpaltentypenRelevant(boolean spaltentypenRelevant) {
        this.spaltentypenRelevant = spaltentypenRelevant;
    }

    public boolean isReihenfolgerelevant() {
        return reihenfolgerelevant;
    }

    public void setReihenfolgerelevant(boolean reihenfolgerelevant) {
        this.reihenfolgerelevant = reihenfolgerelevant;
    }

    @Override
    public String toString() {
        return "TaskBasic{" +
                "dateiname=" + dateiname +
                ", pfad=" + pfad +
                ", kategorien=" + kategorien +
                ", aufgabe=" + aufgabe +
                ", jdbc=" + jdbc +
                ", spaltennamenRelevant=" + spaltennamenRelevant +
                ", tabellen=" + tabellen +
                ", version=" + version +
                ", spaltentypenRelevant=" + spaltentypenRelevant +
                ", reihenfolgerelevant=" + reihenfolgerelevant +
                '}';
    }
}
