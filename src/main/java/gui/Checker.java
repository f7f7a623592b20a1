/*
 * Builds a JavaFX window in which a learner picks an SQL task from a tree, runs a query and has
 * its result checked against the task's stored result. `init` loads the `Config`, opens the active
 * database and wires the handlers. `start` lays out the grid, fills the tree from the JSON files
 * in the data folder and shows the task from `init`. All methods share `cfg`, which holds the
 * current task and the active connection. Clicking a leaf loads its file into `cfg` and `leseTask`
 * shows it. Running a query hands the rows to `pruefeErgebnis`, which bolds the tree entry when
 * the task is solved.
 */
package gui;

import config.Config;

import java.io.File;
import java.io.FileFilter;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import task.Spalte;
import task.Task;

public class Checker extends Application {
	private Stage primaryStage;
	private Stage neueDB;
	private Button speichern = new Button("Speichern");
	private ChoiceBox<String> datenbank = new ChoiceBox<>();
	private Button dbNeu = new Button("Datenbankverbindungen\nverwalten");
	private Label dateiname = new Label();
	private Label version = new Label();
	private Button anfragen = new Button("Anfrage ausfuehren");
	private CheckBox spaltennamenRelevant = new CheckBox();
	private CheckBox spaltentypenRelevant = new CheckBox();
	private CheckBox reihenfolgeRelevant = new CheckBox();
	private ListView<String> kategorien = new ListView<>();
	private TreeView<Text> tree = new TreeView<Text>(new TreeItem<Text>(new Text("Aufgaben")));
	/**
	 * Once true, `fuelleDateiausgabe` only records file names instead of adding tree nodes; a
	 * right-click delete resets it so the tree is rebuilt from scratch.
	 */
	private boolean treeErzeugt = false;
	private ListView<String> tabellen = new ListView<>();
	private Label info = new Label("");
	private WebView aufgabe = new WebView();
	private TextArea anfrage = new TextArea("SELECT\n  FROM\n  WHERE");
	private ScrollPane ergebnisausgabe = new ScrollPane();

	private GridPane root;
	private Config cfg;
	/**
	 * Set only when the data folder is usable and `cfg.initDB()` succeeds; `start` shows an error
	 * and exits otherwise.
	 */
	private boolean startok = false;

	private List<String> alleDateien = new ArrayList<>();
	/**
	 * Keeps the lookup of tasks on the network to a single run per program start.
	 */
	private boolean internetGeprueft = false;
	/**
	 * `init` sets this from `cfg` and `start` puts it back into `cfg`, so the window opens on that
	 * task.
	 */
	private Task initTask = new Task();// Task mit dem die Config initialisiert
										// wird

	/**
	 * uebernimmt die gewaehlte Datenbank und den Anfragetext in den aktuellen
	 * Task
	 */
	private void fuelleTask() {
		Task task = cfg.getTask();

		// The chosen connection name is stored with the task, so a saved task remembers its
		// database.
		task.setJdbc(datenbank.getSelectionModel().getSelectedItem());
		// geloest bezieht sich auf die eingegebene Aufgabe
		if (task.isGeloest()) {
			// A changed query text drops the solved flag and unbolds the tree entry, so a task
			// flagged solved does not keep an unchecked query as its solution.
			if (!task.getLoesung().equals(anfrage.getText())) {
				task.setGeloest(false);
				fetten(false, false, tree.getRoot(), cfg.taskDateiname());
			}
		}
		task.setLoesung(anfrage.getText());
		cfg.setTask(task);

	}

	/**
	 * 
	 * @return true gdw. Ordner fuer Dateien existiert bzw. erfolgreich angelegt
	 */
	private boolean pruefeDateiordner() {
		// Only the last folder level is created; an existing entry passes only if it is a writable
		// directory.
		File f = new File(Config.DATA);
		if (!f.exists()) {
			if (!f.mkdir())
				return false;
		} else {
			if (!f.isDirectory())
				return false;
			if (!f.canWrite())
				return false;
		}
		return true;

	}

	/**
	 * info wird (ggfalls mit Hinweis) belegt<br>
	 * tabellen wird mit Liste aus cfg belegt
	 */
	private void nutzeDatenbank() {
		// `dbNutzen` gives null on success and a message otherwise, which is appended to the hint
		// below. The table list is refreshed in both cases.
		String tmp = cfg.dbNutzen(cfg.getAktiveDB());
		info.setText("");
		tabellen.setItems(FXCollections.observableArrayList(cfg.getTabellen()));
		if (tmp != null) {
			info.setText("Keine Datenbankverbindung aufgebaut: " + tmp);
		} else {
			info.setText("Datenbankverbindung aufgebaut");
		}
	}

	/**
	 * uebernimmt die Eingaben in den Task und speichert ihn
	 */
	private void taskSpeichern() {
		// `fuelleTask` runs first, so the stored task holds the current query text and connection.
		fuelleTask();
		info.setText(cfg.speichereTask());

	}

	/**
	 * Erweiterung des TreeView, und anzeigen der Aufgabe, wenn Linksklick
	 * aufgerufen
	 * 
	 * @param pfadangabe durch / getrennte Verzeichnisse im Baum
	 * @param dateiname Name der json-Datei
	 * @param f zugehoerige Datei
	 */
	private void treeErgaenzen(String pfadangabe, String dateiname, File f) {
		// For example, the path "SQL/Join" with "a1.json" becomes [SQL, Join, a1]. An empty path
		// gives the single part "", so the task hangs under a node with empty text.
		String[] pfad = pfadangabe.split("/");
		pfad = Arrays.copyOf(pfad, pfad.length + 1);
		// Every occurrence of ".json" is removed, not just a trailing one.
		pfad[pfad.length - 1] = dateiname.replaceAll("\\.json", "");
		int pos = 0;// laufende Position des Eintrags, der im Baum gefunden
		TreeItem<Text> ti = tree.getRoot();// letzter Eintrag, an den neuer
											// gehaengt wird;
		TreeItem<Text> gefunden = ti;// baumteil gefunden mit pos

		// Walks down while each part matches a child's text. A root without children counts as a
		// leaf, so for the first file nothing is matched and all parts are created. If every part
		// is found, pos reaches the end and no node is added for a repeated path and name.
		while (pos < pfad.length && gefunden != null && !ti.isLeaf()) {
			gefunden = null;
			for (TreeItem<Text> tmp : ti.getChildren()) {
				if (tmp.getValue().getText().equals(pfad[pos])) {
					gefunden = tmp;
				}
			}
			if (gefunden != null) {
				ti = gefunden;
				pos++;
			}
		}
		if (pos < pfad.length) {
			Text text;
			for (int i = pos; i < pfad.length; i++) {
				text = new Text(pfad[i]);
				if (i == pfad.length - 1) {
					// Relies on the caller having just loaded this file into `cfg`, so the solved
					// flag belongs to this task.
					if (cfg.getTask().isGeloest()) {
						text.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.EXTRA_BOLD,
								Font.getDefault().getSize()));
					}

				}
				TreeItem<Text> neu = new TreeItem<>(text);
				ti.getChildren().add(neu);
				// Sorting after each insert keeps siblings in text order.
				ti.getChildren().sort((t1, t2) -> t1.getValue().getText().compareTo(t2.getValue().getText()));
				ti = neu;
				// Only the leaf gets a mouse handler; folder nodes react to no click.
				if (i == pfad.length - 1) {
					text.setOnMousePressed(e -> {
						if (e.getButton() == MouseButton.SECONDARY) {
							info.setText(cfg.dateiLoeschen(f));
							// Retaining against an empty list removes all children, so the whole
							// tree is rebuilt from the folder after the file is deleted.
							tree.getRoot().getChildren().retainAll(new ArrayList<>());
							treeErzeugt = false;
							fuelleDateiausgabe();
							baumEntfalten(tree.getRoot());
						}
						if (e.getButton() == MouseButton.PRIMARY) {
							info.setText("");
							dateiLaden(f);
						}
					});
				}
			}
		}

	}

	private void dateiLaden(File file) {
		// Datenbanken
		if (cfg.dateiLaden(file)) {
			nutzeDatenbank();
			datenbank.getSelectionModel().select(cfg.getAktiveDB());
		}
		// Anzeige und Loesung
		leseTask();
	}

	/**
	 * erzeugt die Aufgabenbaumansicht, geht alle Dateien von /data durch<br>
	 * erstellt Uebersicht alleDateien, lehnt cfg.xml und Dateien ohne json
	 * ab<br>
	 * ergaenzt einmalig die im Netz vorhandenen, lokal fehlenden Aufgaben
	 */
	private void fuelleDateiausgabe() {
		File ordner = new File(Config.DATA);
		File[] jsons = ordner.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				// The ".json" test ignores case; the configuration file `Config.CFG` is excluded
				// even though it matches.
				if (f.getName().toLowerCase().endsWith(".json")) {
					if (!f.getName().equals(Config.CFG)) {
						return true;
					} else
						return false;
				} else
					return false;
			}
		});
		// Loading the files replaces the task and the active database held in cfg; both are put
		// back at the end, so that the task shown and the connection stay what they were.
		Task gezeigt = cfg.getTask();
		String aktiveDB = cfg.getAktiveDB();
		Set<String> imNetz = new HashSet<>();
		// With network search off, or already done, `imNetz` stays empty and the loop below adds
		// nothing.
		if (cfg.isInternetsuche() && !internetGeprueft) {
			imNetz = cfg.imNetzVorhanden();
		}
		for (File f : jsons) {
			if (f.isFile()) {// Annahme keine weiteren Verzeichnisebenen fuer
								// json
				alleDateien.add(f.getName());
				// Each file is loaded into `cfg` only to read its tree path and solved flag; the
				// shown task is restored at the end.
				if (!treeErzeugt) {
					cfg.dateiLaden(f);
					treeErgaenzen(cfg.getTask().getPfad(), f.getName(), f);
					// Removing local names leaves in `imNetz` only tasks that exist remotely and
					// not in the folder.
					imNetz.remove(f.getName());
				}
			}
		}

		treeErzeugt = true;
		if (!internetGeprueft) {
			info.setText("Suche neue Aufgaben im Netz");
			// alle hinzufuegen die im Netz aber noch nicht in der data Ordnern
			// vorhanden
			for (String s : imNetz) {
				// Each remote file is fetched into the data folder, then loaded like a local one
				// and coloured blue and thin via `fetten(true, …)`.
				cfg.netzdateiLaden(s);
				File f = new File(Config.DATA + "/" + s);
				cfg.dateiLaden(f);
				treeErgaenzen(cfg.getTask().getPfad(), s, f);
				fetten(true, false, tree.getRoot(), s.replaceAll("\\.json", ""));
			}
			baumEntfalten(tree.getRoot());
			info.setText("");
		}
		internetGeprueft = true;
		cfg.setTask(gezeigt);
		cfg.setAktiveDB(aktiveDB);

	}

	private void baumEntfalten(TreeItem<Text> ti) {
		// Children are expanded before their parent, down to every leaf.
		if (!ti.isLeaf()) {
			ti.getChildren().forEach(t -> baumEntfalten(t));
		}
		ti.setExpanded(true);

	}

	/**
	 * zeigt den aktuellen Task der Konfiguration in der Oberflaeche an
	 */
	private void leseTask() {

		Task task = cfg.getTask();

		// The task text is shown as HTML content in the WebView.
		aufgabe.getEngine().loadContent(task.getAufgabe());
		dateiname.setText(task.getDateiname());
		kategorien.getSelectionModel().clearSelection();
		for (String s : task.getKategorien()) {
			kategorien.getSelectionModel().select(s);
		}
		spaltennamenRelevant.setSelected(task.isSpaltennamenRelevant());
		spaltentypenRelevant.setSelected(task.isSpaltentypenRelevant());
		reihenfolgeRelevant.setSelected(task.isReihenfolgerelevant());
		anfrage.setText(task.getLoesung());
		// Concatenating with "" turns the version value into label text.
		version.setText(task.getVersion() + "");
		// Only a solved task is bolded here; unbolding happens elsewhere.
		if (task.isGeloest()) {
			fetten(false, true, tree.getRoot(), cfg.taskDateiname());
		}

	}

	/**
	 * wenn Ergebnis korrekt wird "Ergebnis ist korrekt" ausgegeben<br>
	 * Rahmenbedingungen die nicht passen, werden genannt<br>
	 * bei falschen Zeilen werden diese aufgelistet<br>
	 * bei richtigem Ergebnis wird die Loesung in den Task uebernommen
	 * 
	 * @param ergebnis gefundene Zeilen werden daraus entfernt
	 */
	private void pruefeErgebnis(List<List<String>> ergebnis) {
		// Column metadata of the last query run comes from `cfg`; the expected rows and columns
		// come from the task.
		List<Spalte> ergspalten = cfg.getSpalten();
		List<List<String>> ok = cfg.getTask().getErgebnisse();
		List<Spalte> okspalten = cfg.getTask().getSpalten();
		boolean namenRelevant = cfg.getTask().isSpaltennamenRelevant();
		boolean typenRelevant = cfg.getTask().isSpaltentypenRelevant();
		boolean reihenfolgeRelevant = cfg.getTask().isReihenfolgerelevant();

		// zuerst wird Spaltenvergleich durchgefuehrt
		if (ergspalten.size() != okspalten.size()) {
			info.setText("Falsche Spaltenzahl im Ergebnis, erwartet: " + okspalten.size());
			if (cfg.taskNichtGeloest()) {
				fetten(false, false, tree.getRoot(), cfg.taskDateiname());
			}
			return;
		}
		String spaltencheck = "";
		for (int i = 0; i < okspalten.size(); i++) {
			Spalte ergs = ergspalten.get(i);
			Spalte oks = okspalten.get(i);
			if (typenRelevant) {
				// Types are compared as JDBC type codes; `spaltentyp` turns them into names for
				// the message.
				if (ergs.getTyp() != oks.getTyp()) {
					spaltencheck += "falscher Typ von Spalte " + (i + 1) + ", erwartet: " + spaltentyp(oks.getTyp())
					+ " gefunden: " + spaltentyp(ergs.getTyp()) + "\n";
				}
			}
			if (namenRelevant) {
				if (!ergs.getName().equals(oks.getName())) {
					spaltencheck += "falscher Name von Spalte " + (i + 1) + ", erwartet: " + oks.getName()
					+ " gefunden: " + ergs.getName() + "\n";
				}
			}
		}
		if (!spaltencheck.equals("")) {
			info.setText(spaltencheck);
			if (cfg.taskNichtGeloest()) {
				fetten(false, false, tree.getRoot(), cfg.taskDateiname());
			}
			return;

		}

		// zweitens wird Zeilenvergleich durchgefuehrt
		List<List<String>> nok = new ArrayList<>();// richtige Loesungszeilen die
												// im Ergebnis nicht enthalten
												// sind
		List<List<String>> falscheReihenfolge = new ArrayList<>();
		// alle Ergebniszeilen kommen in diese Liste, richtig platzierte werden
		// dann wieder entfernt
		if (reihenfolgeRelevant) {
			for (List<String> e : ergebnis) {
				falscheReihenfolge.add(e);
			}
		}
		// Each expected row consumes the first equal result row, which is removed, so duplicates
		// count. For example, expected [A, A] against result [A] reports one missing A. Rows left
		// in `ergebnis` afterwards are surplus.
		for (int k = 0; k < ok.size(); k++) {
			List<String> o = ok.get(k);
			boolean gefunden = false;
			for (int j = 0; j < ergebnis.size(); j++) {
				List<String> e = ergebnis.get(j);
				if (listengleich(o, e)) {
					if (reihenfolgeRelevant) {
						// A match counts as correctly ordered only when no row still left before it
						// belongs to a later expected row, because earlier matches were already
						// removed and surplus rows do not count. For example, with expected [A,B]
						// and result [B,A], A is found at j=1 behind B and stays in
						// falscheReihenfolge; B is then at j=0 and is removed.
						List<List<String>> spaeter = ok.subList(k + 1, ok.size());
						if (ergebnis.subList(0, j).stream()
								.noneMatch(v -> spaeter.stream().anyMatch(r -> listengleich(r, v)))) {
							falscheReihenfolge.remove(e);
						}
					}
					ergebnis.remove(j);
					gefunden = true;
					break;
				}
			}
			if (!gefunden) {
				nok.add(o);
			}
		}

		// ueberzaehlige Zeilen sind nicht falsch sortiert
		ergebnis.forEach(falscheReihenfolge::remove);
		GridPane gp = new GridPane();

		// Counts as correct only with no missing, surplus or misordered row.
		if (nok.isEmpty() && ergebnis.isEmpty() && falscheReihenfolge.isEmpty()) {
			// hat gestimmt, keine fehlenden, ueberzaehligen oder falsch
			// sortierten Zeilen
			info.setText("Ergebnis ist korrekt");
			// The query is stored as the task's solution. The bolding follows only if
			// `cfg.taskGeloest()` returns true.
			fuelleTask();
			if (cfg.taskGeloest()) {// neu geloest
				fetten(false, true, tree.getRoot(), cfg.taskDateiname());
			}
		} else {
			gp.setPadding(new Insets(3));
			gp.setHgap(3);
			String kommentar = "";
			int zeile = 0;
			if (!ergebnis.isEmpty()) {
				kommentar = ergebnis.size() + " falsche Zeilen im Ergebnis.\n";
				// The heading label spans as many grid columns as the first listed row has fields.
				gp.add(new Label("folgende Zeilen liefert die Anfrage zuviel:"), 0, zeile++, ergebnis.get(0).size(), 1);

				for (int i = 0; i < ergebnis.size(); i++) {
					List<String> tmp = ergebnis.get(i);
					for (int j = 0; j < tmp.size(); j++) {
						gp.add(new Label(tmp.get(j)), j, zeile);
					}
					zeile++;
				}

			}
			if (!nok.isEmpty()) {
				kommentar += "Es fehlen " + nok.size() + " Zeilen im Ergebnis.\n";
				gp.add(new Label("folgende Zeilen fehlen im Anfrageergebnis:"), 0, zeile++, nok.get(0).size(), 1);

				for (int i = 0; i < nok.size(); i++) {
					List<String> tmp = nok.get(i);
					for (int j = 0; j < tmp.size(); j++) {
						gp.add(new Label(tmp.get(j)), j, zeile);
					}
					zeile++;
				}

			}

			if (!falscheReihenfolge.isEmpty()) {
				kommentar += "Es werden " + falscheReihenfolge.size() + " Zeilen in falscher Reihenfolge ausgegeben. ";
				gp.add(
						new Label("folgende Zeilen werden nicht in geforderter Reihenfolge ausgegeben:\n Ausgabe zeigt falsch sortierte Zeilen"),
						0, zeile++, falscheReihenfolge.get(0).size(), 1);
				for (int i = 0; i < falscheReihenfolge.size(); i++) {
					List<String> tmp = falscheReihenfolge.get(i);
					for (int j = 0; j < tmp.size(); j++) {
						gp.add(new Label(tmp.get(j)), j, zeile);
					}
					zeile++;
				}

			}

			info.setText(kommentar);
			// The entry is unbolded only when `cfg.taskNichtGeloest()` returns true.
			if (cfg.taskNichtGeloest()) {
				fetten(false, false, tree.getRoot(), cfg.taskDateiname());
			}
		}
		// The grid is set in every branch that reaches here; on success it is empty and clears the
		// previous listing.
		ergebnisausgabe.setContent(gp);
	}

	/**
	 * vergleicht wobei Zahlen einen Intervall von 0.1% Abweichung zurlassen<br>
	 * liste1 enthaelt die vorgegebene Loesungszeile
	 */
	private boolean listengleich(List<String> l1, List<String> l2) {
		// The types come from the task, so the caller must keep `l1` to the expected row. `l2`
		// must have at least as many fields, which the column count check in `pruefeErgebnis`
		// ensures.
		List<Spalte> spalten = cfg.getTask().getSpalten();
		for (int i = 0; i < l1.size(); i++) {
			int styp = spalten.get(i).getTyp();
			// Compared with tolerance. The column type comes from the task, not from the query
			// result.
			if (styp == Types.DECIMAL || styp == Types.FLOAT || styp == Types.REAL || styp == Types.DOUBLE) {// Zahlen
				if (!nummernvergleich(l1.get(i), l2.get(i))) {
					return false;
				}
			} else {// keine Nummern
				// Non-numeric columns, including integers and dates, must match as exact text.
				if (!l1.get(i).equals(l2.get(i))) {
					return false;
				}
			}
		}
		return true;

	}

	/**
	 * Numbers are equal within 0.1% of n1, the expected value. A missing value on either side
	 * ("<null>" or null) matches only another missing value; other text that is no number matches
	 * nothing.
	 */
	private boolean nummernvergleich(String n1, String n2) {
		if (n1 == null || n1.equals("<null>")) {
			if (n2 == null || n2.equals("<null>")) {
				return true;
			} else {
				return false;
			}
		}
		double nr1;
		double nr2;
		try {
			nr1 = Double.parseDouble(n1);
			nr2 = Double.parseDouble(n2);
		} catch (NumberFormatException ex) {// keine Zahl, etwa <null> im Ergebnis
			return false;
		}
		// Values above -0.0001 and below 0.001 count as zero, and then `n2` must lie in the same
		// band. For example, "0.0005" equals "0".
		if (nr1 < 0.001 && nr1 > -0.0001) {
			if (nr2 < 0.001 && nr2 > -0.0001) {
				return true;
			} else {
				return false;
			}
		} else {
			// For n1=200 the interval is 0.2, accepting 199.8 to 200.2. For n1=-200 it is -0.2, so
			// the bounds swap and the reversed comparisons below accept -200.2 to -199.8.
			double intervall = nr1 * 0.001;
			if (nr1 > 0) {
				if (nr2 >= nr1 - intervall && nr2 <= nr1 + intervall) {
					return true;
				} else {
					return false;
				}
			} else {
				if (nr2 <= nr1 - intervall && nr2 >= nr1 + intervall) {
					return true;
				} else {
					return false;
				}
			}

		}
	}

	private String spaltentyp(int typ) {
		// Turns a JDBC type code into a readable name for the column messages; a code with no case
		// falls through to "Typ " plus the number.
		switch (typ) {
		case Types.BIGINT:
			return "BIGINT";
		case Types.BINARY:
			return "CHAR () FOR BIT DATA";
		case Types.BLOB:
			return "BLOB";
		case Types.BOOLEAN:
			return "BOOLEAN";
		case Types.CHAR:
			return "CHAR";
		case Types.CLOB:
			return "CLOB";
		case Types.DATE:
			return "DATE";
		case Types.DECIMAL:
			return "DECIMAL";
		case Types.DOUBLE:
			return "DOUBLE";
		case Types.FLOAT:
			return "FLOAT";
		case Types.INTEGER:
			return "INTEGER";
		case Types.LONGVARCHAR:
			return "LONG VARCHAR";
		case Types.LONGVARBINARY:
			return "LONG VARCHAR FOR BIT DATA";
		case Types.NUMERIC:
			return "NUMERIC";
		case Types.REAL:
			return "REAL";
		case Types.SMALLINT:
			return "SMALLINT";
		case Types.VARCHAR:
			return "VARCHAR";
		case Types.VARBINARY:
			return "VARCHAR () FOR BIT DATA";
		case Types.ARRAY:
			return "ARRAY";
		case Types.STRUCT:
			return "STRUCT";
		case Types.JAVA_OBJECT:
			return "OBJECT";
		case Types.REF:
			return "REF";
		case Types.TIME:
			return "TIME";
		case Types.TIMESTAMP:
			return "TIMESTAMP";
		case -101:
			return "TIMESTAMP WITH TIME ZONE";
		case -102:
			return "TIMESTAMP WITH LOCAL TIME ZONE";
		case -103:
			return "INTERVALYM";
		case -104:
			return "INTERVALDS";
		case Types.SQLXML:
			return "XML";
		}
		return "Typ " + typ;
	}

	/**
	 * ermittelt unter dem uebergebenen knoten baumteil alle eintraege namensgleich
	 * name heraus<br>
	 * bei Bedarf faerbt diese Elemente bei fett=true/false<br>
	 * rekursiver Aufruf mit Baumteile<br>
	 */
	private void fetten(boolean color, boolean fett, TreeItem<Text> knoten, String name) {
		// Every node whose text equals the name is changed, at any depth and also a folder node. A
		// matching node's own children are not searched.
		knoten.getChildren().forEach(t -> {
			Text text = t.getValue();
			if (text.getText().equals(name)) {
				if (fett) {
					text.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.EXTRA_BOLD,
							Font.getDefault().getSize()));
				} else {
					text.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.NORMAL, Font.getDefault().getSize()));
				}
				// Applied after the weight, so `color` overrides bold with a thin font and draws
				// the text blue.
				if (color) {
					text.setFont(
							Font.font(Font.getDefault().getFamily(), FontWeight.THIN, Font.getDefault().getSize()));
					text.setStroke(Color.BLUE);
				}
			} else {
				if (!t.isLeaf()) {
					fetten(color, fett, t, name);
				}
			}
		});
	}

	/**
	 * laedt eventuell die Konfiguration aus Datei und initialisiert:<br>
	 * aktiven Task<br>
	 * Anfragen<br>
	 * Datenbanken<br>
	 * Belegung
	 * 
	 */
	public void init() {
		// JavaFX calls `init` before `start`. If the data folder is unusable or `initDB` fails,
		// `startok` stays false and nothing is wired.
		if (pruefeDateiordner()) {
			cfg = Config.load();
			if (cfg == null) {
				cfg = new Config();
				info.setText("Hinweis: Laden einer Konfigurationsdatei nicht moeglich");
			}

			if (cfg.initDB()) {
				startok = true;
				initTask = cfg.getTask();
				datenbank.setItems(cfg.holeDbs());

				// The initial selection happens before the listener is added below, so it does not
				// reconnect; `nutzeDatenbank` opens the connection directly.
				datenbank.getSelectionModel().select(cfg.getAktiveDB());
				nutzeDatenbank();
				datenbank.setMinWidth(400);
				ergebnisausgabe.setMinHeight(160);
				ergebnisausgabe.setMaxHeight(220);
				tabellen.setMaxWidth(200);
				kategorien.setMaxWidth(200);
				info.setMaxHeight(70);
				info.setMinHeight(40);
				Font def = Font.getDefault();
				info.setFont(Font.font(def.getFamily(), FontWeight.EXTRA_BOLD, def.getSize() + 1));
				// The checkboxes and the WebView only display task settings and text, so they are
				// disabled.
				spaltennamenRelevant.setDisable(true);
				spaltentypenRelevant.setDisable(true);
				reihenfolgeRelevant.setDisable(true);
				tree.setMinWidth(330);
				aufgabe.setMinHeight(80);
				aufgabe.setMaxHeight(220);
				aufgabe.setDisable(true);
				anfrage.setMinHeight(80);
				anfrage.setMaxHeight(220);
				dateiname.setMinWidth(300);

				// Pfeiltasten im Baum laden die neu ausgewaehlte Aufgabe
				tree.addEventFilter(KeyEvent.ANY, new EventHandler<KeyEvent>() {

					@Override
					public void handle(KeyEvent event) {
						// On key release the selection has already moved. A synthetic primary
						// press on the node's text reuses the leaf's click handler to load the
						// task; folder nodes have no handler and nothing happens.
						if (event.getEventType() == KeyEvent.KEY_RELEASED) {
							if (event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.UP) {
								TreeItem<Text> item = tree.getSelectionModel().getSelectedItem();
								info.setText("");
								Platform.runLater(() -> item.getValue()
										.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0,
												MouseButton.PRIMARY, 1, false, false, false, false, true, false, false,
												false, false, false, null)));
							}
						}
					}
				});

				dbNeu.setOnAction(e -> {
					primaryStage.hide();
					neueDB.show();
				});

				datenbank.getSelectionModel().selectedItemProperty()
				.addListener((obj, alt, neu) -> {
					// The old connection is closed before the new one opens; the table list is
					// refreshed even when the connection fails.
					cfg.dbSchliessen();
					String tmp = cfg.dbNutzen(neu);
					info.setText("");
					if (tmp != null) {
						info.setText(tmp);
					} else {
						info.setText("Datenbankverbindung aufgebaut");
					}
					tabellen.setItems(FXCollections.observableArrayList(cfg.getTabellen()));
				});

				// fuehrt Anfrage aus und zeigt Ergebnis
				anfragen.setOnAction(e -> {
					List<List<String>> ergebnisse = null;
					try {
						ergebnisse = cfg.anfragen(anfrage.getText());
					} catch (SQLException e1) {
						SQLException ex = e1;
						String fehler = "";
						boolean weiter = true;
						// Collects the message of each exception in the `getNextException` chain,
						// one per line.
						while (weiter) {
							fehler += ex.getMessage() + "\n";
							if (ex.getNextException() != null) {
								ex = ex.getNextException();
							} else {
								weiter = false;
							}
						}
						info.setText(fehler);
						// Any failed query unbolds the current task's tree entry.
						fetten(false, false, tree.getRoot(), cfg.taskDateiname());
						return;
					} catch (Exception ex) {
						info.setText("Anfrage gescheitert: " + ex);
						fetten(false, false, tree.getRoot(), cfg.taskDateiname());
						return;
					}
					pruefeErgebnis(ergebnisse);

				});
				tabellen.setEditable(false);

				speichern.setOnAction(e -> {
					fuelleTask();
					taskSpeichern();
					if (info.getText() == null) {// kein Fehler beim Schreiben
						info.setText("erfolgreich gespeichert an " + new Date());
					}
				});

				// Deferred to the FX thread, where the connection window's stage can be created.
				Platform.runLater(() -> neuAnlegen());
			}
		}

	}

	private void treeSelektieren(String name) {
		treeSelektieren(tree.getRoot(), name);
	}

	/**
	 * Depth-first; a matching node is selected and its subtree is not searched further.
	 */
	private void treeSelektieren(TreeItem<Text> ti, String name) {
		if (ti.getValue().getText().equals(name)) {
			tree.getSelectionModel().select(ti);
		} else {
			ti.getChildren().forEach(t -> treeSelektieren(t, name));
		}
	}

	private void neuAnlegen() {
		neueDB = new Stage();
		neueDB.setTitle("Datenbankverbindungen verwalten");

		TextField jdbc = new TextField();
		jdbc.setMinWidth(400);
		Button pruefe = new Button("Pruefe Verbindungsdaten und hinzufuegen");
		Label ergebnis = new Label("");
		ListView<String> verbindungen = new ListView<>();
		verbindungen.setItems(cfg.holeDbs());
		Button abbruch = new Button("Abbruch");

		GridPane basic = new GridPane();
		basic.setHgap(5);
		basic.setPadding(new Insets(4));

		basic.add(new Label("neue Verbindung"), 0, 0);
		basic.add(jdbc, 0, 1);
		basic.add(pruefe, 0, 2);
		basic.add(ergebnis, 0, 3);
		basic.add(new Label("vorhandene Verbindungen (Linksklick = nutzen, Rechtsklick = loeschen)"), 0, 4);
		basic.add(verbindungen, 0, 5);
		basic.add(abbruch, 0, 6);

		// Dienstfunktionen
		BooleanProperty jdbcLeer = new SimpleBooleanProperty(true);
		// Keeps `jdbcLeer` true while the field is blank, which disables the check button through
		// the binding below.
		EventHandler handler = e -> {
			jdbcLeer.set(jdbc.getText().trim().isEmpty());
		};
		jdbc.setOnKeyReleased(handler);
		neueDB.setOnShowing(handler);

		pruefe.disableProperty().bind(jdbcLeer);

		pruefe.setOnAction(e -> {
			ergebnis.setText(cfg.dbVerbindungPruefen(jdbc.getText()));
		});
		// Pressing Enter in the field checks the connection, just as the button does.
		jdbc.setOnAction(e -> {
			ergebnis.setText(cfg.dbVerbindungPruefen(jdbc.getText()));
		});

		abbruch.setOnAction(e -> {
			neueDB.hide();
			primaryStage.show();
			ergebnis.setText("");
		});
		verbindungen.setOnMouseClicked(e -> {

			if (e.getButton() == MouseButton.SECONDARY) {
				cfg.removeDB(verbindungen.getSelectionModel().getSelectedItem());
			}
			if (e.getButton() == MouseButton.PRIMARY) {
				// On success, the table list is refreshed and the main window returns, with the
				// connection selected in the choice box. On failure, the message is shown and the
				// connection text is copied into the field for editing.
				String tmp = cfg.dbNutzen(verbindungen.getSelectionModel().getSelectedItem());
				if (tmp == null) {
					tabellen.setItems(FXCollections.observableArrayList(cfg.getTabellen()));
					neueDB.hide();
					primaryStage.show();
					ergebnis.setText("");
					datenbank.getSelectionModel().select(cfg.getAktiveDB());
				} else {
					ergebnis.setText(tmp);
					jdbc.setText(verbindungen.getSelectionModel().getSelectedItem());
				}
			}

		});

		Scene scene = new Scene(basic);
		neueDB.setScene(scene);
		// Closing this window goes back to the main window instead of ending the program.
		neueDB.setOnCloseRequest(e -> {
			neueDB.hide();
			primaryStage.show();
			ergebnis.setText("");
		});
	}

	private void abbruch() {
		// Modal; `start` exits right after it is closed.
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("Fehler bei Initialisierung");
		String s = "Programm nur nutzbar, wenn im Startverzeichnis ein beschreibbares Verzeichnis data nutzbar ist. "
				+ "Weiterhin muss DB-Treiber im Ordner lib vorhanden sein.";

		alert.setContentText(s);
		alert.showAndWait();

	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		// `init` failed, so no `cfg` or handlers exist; the program stops after the alert.
		if (!startok) {
			abbruch();
			System.exit(0);

		}
		this.primaryStage = primaryStage;
		root = new GridPane();
		root.setPadding(new Insets(5));
		root.setHgap(5);
		root.setVgap(5);

		// Aufgaben
		root.add(new Label("Anfragen (fett = korrektes Ergebnis)\n"
				+ "blau = neu\n"
				+ "links = auswaehlen   rechts = loeschen"), 0, 0);
		root.add(tree, 0, 1);
		// Filling the tree loads every file into `cfg`; `fuelleDateiausgabe` restores the shown
		// task and connection itself.
		fuelleDateiausgabe();
		// The tree spans all rows of the first column; the task details fill column 1 and the
		// table list column 3.
		GridPane.setRowSpan(tree, Integer.MAX_VALUE);

		// Datenbank
		HBox hbox2 = new HBox();
		hbox2.setSpacing(4);
		hbox2.getChildren().addAll(speichern,
				new Label("   Datenbankverbindung:"), datenbank,
				dbNeu);
		root.add(hbox2, 1, 0, 4, 1);

		GridPane g1 = new GridPane();
		g1.add(new Label("Dateiname"), 1, 1);
		g1.add(dateiname, 2, 1);
		g1.add(new Label("Version"), 1, 2);
		g1.add(version, 2, 2);
		g1.add(new Label("Spaltennamen wichtig"), 1, 4);
		g1.add(spaltennamenRelevant, 2, 4);
		g1.add(new Label("Spaltentypen wichtig"), 1, 5);
		g1.add(spaltentypenRelevant, 2, 5);
		g1.add(new Label("Zeilenreihenfolge wichtig"), 1, 6);
		g1.add(reihenfolgeRelevant, 2, 6);
		g1.setHgap(4);
		root.add(g1, 1, 1);

		// Inhalt
		root.add(new Label("Aufgabe"), 1, 4);
		root.add(aufgabe, 1, 5, 1, 1);

		root.add(info, 1, 6);
		HBox hbox3 = new HBox();
		hbox3.setSpacing(4);
		hbox3.getChildren().addAll(new Label("Anfrage"), anfragen);
		root.add(hbox3, 1, 7);
		root.add(anfrage, 1, 8, 1, 1);
		root.add(new Label("Ergebnis"), 1, 9);
		root.add(ergebnisausgabe, 1, 10, 4, 1);

		root.add(new Label("vorhandene Tabellen"), 3, 1);
		root.add(tabellen, 3, 2, 1, 7);

		// The task from `init` is put back into `cfg` before it is shown and its tree entry is
		// selected.
		cfg.setTask(initTask);// startet Anzeige
		leseTask();
		treeSelektieren(cfg.taskDateiname());

		Scene scene = new Scene(root);
		primaryStage.setTitle("SQLChecker: Pruefe Loesungen zu SQL-Aufgaben (Version 1.002)");
		primaryStage.setScene(scene);
		// On close, the current input goes into the task, the configuration is stored and the
		// connection is closed before exiting.
		primaryStage.setOnCloseRequest(e -> {
			fuelleTask();
			Config.store(cfg);
			cfg.dbSchliessen();
			System.exit(0);
		});
		primaryStage.show();

	}

	public static void main(String[] s) {
		// Starts the JavaFX lifecycle, which calls `init` and then `start`.
		launch(s);
	}

}
