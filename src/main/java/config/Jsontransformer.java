package config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import task.Task;

/**
 * Stellt die eigene Loesungsdatei per JSON zur Verfuegung
 *
 */
public class Jsontransformer {

    /**
     * Returns null on success, otherwise a message; a failure while closing also replaces the
     * result.
     */
    public String taskSchreiben(final Task task) {
        String erg = null;
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(Config.DATA + "/" + task.getDateiname() + "@" + task.getVersion() + ".json"), "UTF-8"));
            writer.write(task.toJson().toString());
        } catch (final Exception ex) {
            erg = "Schreiben von Json gescheitert: " + ex;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (final IOException ex) {
                erg = "Schreiben von Json gescheitert: " + ex;
            }
        }
        return erg;
    }

    /**
     * Reads only the first line and returns null on any failure, such as a missing file or bad
     * JSON; dateiLaden then keeps its current task.
     */
    public Task taskLesen(final String datei) {
        Task erg = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(Config.DATA + "/" + datei), "UTF-8"))) {
            final String einlesen = reader.readLine();
            erg = Task.fromJson(einlesen);
        } catch (final Exception ex) {
            System.out.println("Problem Json lesen: " + ex);
            ex.printStackTrace(); 
        }
        return erg;
    }
}
