/*
 * Holds one result column as a name and an int type code, and converts it to and from a JSON
 * object with the keys name and typ, the form the task files use for their spalten list.
 */
package task;

import java.io.Serializable;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Eine Spalte eines Anfrageergebnisses: Name und Typ (Code aus java.sql.Types)
 *
 */
public class Spalte implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name = "";
    private int typ;

    public Spalte() {
    }

    public Spalte(String name, int typ) {
        this.name = name;
        this.typ = typ;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTyp() {
        return typ;
    }

    public void setTyp(int typ) {
        this.typ = typ;
    }

    /**
     * Both keys must be present, holding a string and a number, because javax.json's getString and
     * getInt throw instead of returning a default.
     */
    public static Spalte fromJson(JsonObject o) {
        return new Spalte(o.getString("name"), o.getInt("typ"));
    }

    public JsonObject toJson() {
        return Json.createObjectBuilder()
                .add("name", name)
                .add("typ", typ)
                .build();
    }
}
