/*
 * Holds a parsed task's columns, its result lists, a solution text and a solved flag on top of the
 * list data inherited from TaskBasic, and converts the whole object to and from a single JSON
 * object. toJson writes every field of both classes under fixed keys: string lists become arrays,
 * the nested result list becomes an array of arrays, and each Spalte goes through its own toJson.
 * fromJson reads the same keys back into a new Task using the matching private helpers. The key
 * names in the two methods must stay identical for a round trip to restore the object.
 */
package task;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * Diese Klasse enthält die Daten eines geparsten Tasks
 *
 */
public class Task extends TaskBasic {
    private static final long serialVersionUID = 1L;
    /**
     * Filled by addSpalten or replaced by setSpalten; each entry is written through Spalte.toJson
     * and read back through Spalte.fromJson.
     */
    protected List<Spalte> spalten;
    /**
     * A nested list of strings; toJson writes it as an array of string arrays, and fromJson
     * expects every element of that array to be an array itself.
     */
    protected List<List<String>> ergebnisse;
    protected String loesung = "";
    protected boolean geloest = false;

    public Task() {
        spalten = new ArrayList<>();
        ergebnisse = new ArrayList<>();
    }

    public void addSpalten(Spalte s) {
        spalten.add(s);
    }
    public void addErgebnis(List<String> s) {
        ergebnisse.add(s);
    }

    public List<Spalte> getSpalten() {
        return spalten;
    }

    public void setSpalten(List<Spalte> spalten) {
        this.spalten = spalten;
    }

    public List<List<String>> getErgebnisse() {
        return ergebnisse;
    }

    public void setErgebnisse(List<List<String>> ergebnisse) {
        this.ergebnisse = ergebnisse;
    }

    public String getLoesung() {
        return loesung;
    }

    public void setLoesung(String loesung) {
        this.loesung = loesung;
    }

    public boolean isGeloest() {
        return geloest;
    }

    public void setGeloest(boolean geloest) {
        this.geloest = geloest;
    }

    @Override
    public String toString() {
        return "Task{" +
                "spalten=" + spalten +
                ", ergebnisse=" + ergebnisse +
                ", loesung=" + loesung +
                ", geloest=" + geloest +
                ", " + super.toString() +
                '}';
    }

    /**
     * Baut ein Task-Objekt aus einem mit toJson() erzeugten String
     *
     * @param daten String mit den im JSON-Format notierten Daten
     *
     * @return Task mit den Daten aus daten
     */
    public static Task fromJson(String daten) {
        Task erg = new Task();
        JsonReader reader = Json.createReader(new StringReader(daten));
        JsonObject o = reader.readObject();
        // The reader can be closed here because readObject has already returned, and the
        // JsonObject holds all parsed values.
        reader.close();
        // Keys read without a default must be present with the right JSON type, or the getter
        // throws instead of leaving the field at its initial value.
        erg.setDateiname(o.getString("dateiname"));
        erg.setPfad(o.getString("pfad"));
        erg.setKategorien(listeVonJson(o.getJsonArray("kategorien")));
        erg.setAufgabe(o.getString("aufgabe"));
        erg.setJdbc(o.getString("jdbc"));
        // Only the three relevance flags fall back to false when their key is absent, so JSON that
        // lacks them still loads.
        erg.setSpaltennamenRelevant(o.getBoolean("spaltennamenRelevant", false));
        erg.setTabellen(listeVonJson(o.getJsonArray("tabellen")));
        erg.setVersion(o.getInt("version"));
        erg.setSpaltentypenRelevant(o.getBoolean("spaltentypenRelevant", false));
        erg.setSpalten(spaltenlisteVonJson(o.getJsonArray("spalten")));
        erg.setErgebnisse(listeListeVonJson(o.getJsonArray("ergebnisse")));
        erg.setLoesung(o.getString("loesung"));
        // Unlike the relevance flags, geloest has no default and must be present.
        erg.setGeloest(o.getBoolean("geloest"));
        erg.setReihenfolgerelevant(o.getBoolean("reihenfolgeRelevant", false));
        return erg;
    }

    /**
     * Wandelt den Task in ein JSON um
     *
     * @return den Task im JSON-Format
     */
    public JsonObject toJson() {
        // The builder does not accept null values, so every string and list field must be non-null
        // when this runs; the field defaults in both classes start them as empty strings and empty
        // lists.
        JsonObject erg = Json.createObjectBuilder()
                .add("dateiname", dateiname)
                .add("pfad", pfad)
                .add("kategorien", jsonListe(kategorien))
                .add("aufgabe", aufgabe)
                .add("jdbc", jdbc)
                .add("spaltennamenRelevant", spaltennamenRelevant)
                .add("tabellen", jsonListe(tabellen))
                .add("version", version)
                .add("spaltentypenRelevant", spaltentypenRelevant)
                .add("spalten", jsonListeSpalte(spalten))
                .add("ergebnisse", jsonListeListe(ergebnisse))
                .add("loesung", loesung)
                .add("geloest", geloest)
                .add("reihenfolgeRelevant", reihenfolgerelevant)
                .build();
        return erg;
    }

    private static List<List<String>> listeListeVonJson(JsonArray ja) {
        List<List<String>> erg = new ArrayList<>();
        // Each element is cast to JsonArray, so an entry that is not an array throws
        // ClassCastException.
        ja.forEach(a -> erg.add(listeVonJson((JsonArray) a)));
        return erg;
    }
    private static List<Spalte> spaltenlisteVonJson(JsonArray ja) {
        List<Spalte> erg = new ArrayList<>();
        for(JsonValue j : ja) {
            // Each element must be a JSON object, because the cast fails for any other value.
            erg.add(Spalte.fromJson((JsonObject) j));
        }
        return erg;
    }

    private static List<String> listeVonJson(JsonArray ja) {
        List<String> erg = new ArrayList<>();
        // A string element gives its unescaped text; any other value gives its JSON text.
        ja.forEach(a -> erg.add(a instanceof JsonString ? ((JsonString) a).getString() : a.toString()));
        return erg;
    }

    private JsonArray jsonListe(List<String> liste) {
        JsonArrayBuilder erg = Json.createArrayBuilder();
        // For example, the list ["a", "b"] becomes the JSON array ["a","b"], which listeVonJson
        // turns back into the same two strings.
        liste.forEach(s -> erg.add(s));
        return erg.build();
    }

    private JsonArray jsonListeSpalte(List<Spalte> liste) {
        JsonArrayBuilder erg = Json.createArrayBuilder();
        liste.forEach(s -> erg.add(s.toJson()));
        return erg.build();
    }

    private JsonValue jsonListeListe(List<List<String>> liste) {
        JsonArrayBuilder erg = Json.createArrayBuilder();
        // Each inner list becomes its own array, so [["1","x"],["2","y"]] keeps the same nesting
        // in JSON and comes back unchanged through listeListeVonJson.
        liste.forEach(s -> erg.add(jsonListe(s)));
        return erg.build();
    }
}
