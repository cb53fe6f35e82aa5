/*
 * Keeps a local SQLite store for the app: it builds the schema from the CREATE statements that
 * DBCreation supplies, seeds each new table from a pipe-delimited asset file, and offers insert,
 * update, delete and query helpers over those tables. On creation, each declared table is created
 * and then filled at once from assets/db/<table>.txt in batches of up to 200 rows per INSERT. An
 * upgrade drops every declared table and runs the creation path again. Write helpers open the
 * database, apply one change and close it. Query helpers mostly build SQL by string concatenation
 * and hand back an open Cursor (or null on failure), which the caller must close.
 */
package cyroto.mobile.semillas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Every public method gets its database from SQLiteOpenHelper, so the first call triggers onCreate
 * or onUpgrade when the file is missing or its version differs. Most failures are caught, printed
 * and turned into a sentinel: -1, false, "" or "-1", or a null Cursor.
 */
public class DBHelper extends SQLiteOpenHelper{

	/**
	 * Kept so fillTable can open the seed files through the application's AssetManager.
	 */
	Context context;

	/**
	 * Maps each table name to its CREATE statement. It is refilled on every onCreate and
	 * onUpgrade; the key is used as the table name both for DROP and for finding the seed file.
	 */
	Map<String,String> Declarations;
	int index = 0;
	/**
	 * Shared buffer for the switch-based selectDetalles and selectFromTable overloads, which
	 * assign it and then run it straight away. Other methods declare a local qry that hides this
	 * field.
	 */
	String qry = "";
	/**
	 * Column that the getIDFechaCampo overloads match against the fld_id argument.
	 */
	String fldId = "caso_id";

	static String[] DB_CATALOGOS = new String[3];
	static String[] DB_TABLES = new String[9];

	/**
	 * The name and version go to SQLiteOpenHelper, which compares the version with the one stored
	 * in the file to decide whether onCreate or onUpgrade runs.
	 */
	public DBHelper(Context context,String nombre, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, nombre, factory, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		try{

			DBCreation db_creation = new DBCreation();
			Declarations = db_creation.getDeclarations();

			// Each table is created and then seeded right away, so the header line of its asset
			// file must name columns that the statement just run has defined.
			for(Map.Entry<String, String> entry : Declarations.entrySet()) {
				db.execSQL(entry.getValue());
				// The boolean result is ignored. A missing asset file or a failed batch makes
				// fillTable return false, and the loop moves on to the next table.
				fillTable(db,entry.getKey());
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The version numbers are not checked: every declared table is dropped and then recreated and
	 * reseeded, so all local rows in those tables are replaced by the asset data. Tables that are
	 * not in the declarations are left as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try{

			DBCreation db_creation = new DBCreation();
			Declarations = db_creation.getDeclarations();

			for(Map.Entry<String, String> entry : Declarations.entrySet()) {
				String qry = "drop table if exists " + entry.getKey()+";";
				db.execSQL(qry);
			}

			onCreate(db);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}


	/**
	 * Inserts one row into Constants.table1, using each pair's name as the column and its value as
	 * text. If a name appears twice, ContentValues keeps the later value. The method returns the
	 * new rowid, or -1 when SQLiteDatabase.insert reports an error or when any exception is
	 * thrown.
	 */
	public long insertar(List<NameValuePair> insertar) {

		long id = -1;

		try{
			//OBTENER SQL LITE DATABASE
			SQLiteDatabase bd = getWritableDatabase();

			ContentValues values = new ContentValues();

			for(int i=0;i<insertar.size();i++){
				// A null name or value fails here with a NullPointerException. The catch block
				// then returns -1 and no row is inserted.
				values.put(insertar.get(i).getName().toString(), insertar.get(i).getValue().toString());
			}

			//INSERTAR VALORES EN TABLA
			id = bd.insert(Constants.table1, null, values);

			//CERRAR REFERENCIA A BASE DE DATOS CON LOS DATOS NUEVOS INSERTADOS
			bd.close();

		}catch(Exception ex) {
			ex.printStackTrace();
			id = -1;
		}

		return id;
	}


	/**
	 * Inserts one row into the named table from a column-to-value map. insertOrThrow throws on
	 * constraint violations instead of returning -1, and the catch block turns that into -1.
	 */
	public long insertar(String tabla, Map<String,String> campos) {

		long id = -1;

		try{
			//OBTENER SQL LITE DATABASE
			SQLiteDatabase bd = getWritableDatabase();

			ContentValues values = new ContentValues();

			for(String vCampo : campos.keySet()){
				// Only the exact lowercase key "id" is dropped, so SQLite assigns the primary key
				// itself. A key spelled "ID" would be passed through as a column.
				if(vCampo.compareTo("id") !=0){
					values.put(vCampo, campos.get(vCampo));
				}
			}

			//INSERTAR VALORES EN TABLA
			id = bd.insertOrThrow(tabla, null, values);

			//CERRAR REFERENCIA A BASE DE DATOS CON LOS DATOS NUEVOS INSERTADOS
			bd.close();

		}catch(Exception ex) {
			ex.printStackTrace();
			id = -1;
		}

		return id;
	}


	/**
	 * Like insertar, but replaceOrThrow deletes any existing row that conflicts on a unique or
	 * primary key before inserting. Because "id" is removed, a conflict can only come from other
	 * unique columns, and the replacement row gets a new rowid, which is returned.
	 */
	public long insertReplace(String tabla, Map<String,String> campos) {

		long id = -1;

		try{
			//OBTENER SQL LITE DATABASE
			SQLiteDatabase bd = getWritableDatabase();

			ContentValues values = new ContentValues();

			for(String vCampo : campos.keySet()){
				if(vCampo.compareTo("id") !=0){
					values.put(vCampo, campos.get(vCampo));
				}
			}

			//INSERTAR VALORES EN TABLA
			id = bd.replaceOrThrow(tabla, null, values);

			//CERRAR REFERENCIA A BASE DE DATOS CON LOS DATOS NUEVOS INSERTADOS
			bd.close();

		}catch(Exception ex) {
			ex.printStackTrace();
			id = -1;
		}

		return id;
	}


	/**
	 * Updates the row of Constants.table1 whose id matches. It returns true only when exactly one
	 * row changed, so a missing id gives false, and so does any exception.
	 */
	public boolean modificar(int id, List<NameValuePair> parametros) {

		int isUpdateExitoso = 0;

		try{
			//OBTENER SQL LITE DATABASE
			SQLiteDatabase bd = getWritableDatabase();

			ContentValues values = new ContentValues();

			for(int i = 0 ; i < parametros.size(); i++){
				values.put(parametros.get(i).getName().toString(), parametros.get(i).getValue().toString());
			}

			//UPDATE VALUES
			isUpdateExitoso = bd.update(Constants.table1, values, " id=" + id, null);

			//CLOSE DATABASE
			bd.close();
		}catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return isUpdateExitoso == 1 ? true : false;
	}

	/**
	 * Map form of modificar. Unlike insertar, it does not skip an "id" key, so such an entry would
	 * overwrite the primary key of the matched row.
	 */
	public boolean modificar(int id, Map<String,String> parametros) {

		int isUpdateExitoso = 0;

		try{
			//OBTENER SQL LITE DATABASE
			SQLiteDatabase bd = getWritableDatabase();

			ContentValues values = new ContentValues();

			for(String vCampo : parametros.keySet()){
				values.put(vCampo, parametros.get(vCampo));
			}

			//UPDATE VALUES
			isUpdateExitoso = bd.update(Constants.table1, values, " id=" + id, null);

			//CLOSE DATABASE
			bd.close();
		}catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return isUpdateExitoso == 1 ? true : false;
	}


	/**
	 * Same as modificar, but on any table that has an integer id column. The result is true only
	 * when exactly one row is updated.
	 */
	public boolean updateWithMap(String tabla, int id, Map<String,String> parametros) {

		int isUpdateExitoso = 0;

		try{
			//OBTENER SQL LITE DATABASE
			SQLiteDatabase bd = getWritableDatabase();

			ContentValues values = new ContentValues();

			for(String vCampo : parametros.keySet()){

				values.put(vCampo, parametros.get(vCampo));
			}

			//UPDATE VALUES
			isUpdateExitoso = bd.update(tabla, values, " id=" + id, null);

			//CLOSE DATABASE
			bd.close();
		}catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return isUpdateExitoso == 1 ? true : false;
	}

	/**
	 * valores is used verbatim as the WHERE clause, without placeholders, e.g. "caso_id = 5". The
	 * result is true only when exactly one row changed: a clause that matches two rows still
	 * updates both but returns false.
	 */
	public boolean updateWithMap(String tabla , String valores,  Map<String,String> parametros) {

		int isUpdateExitoso = 0;

		try{
			//OBTENER SQL LITE DATABASE
			SQLiteDatabase bd = getWritableDatabase();

			ContentValues values = new ContentValues();

			for(String vCampo : parametros.keySet()){

				values.put(vCampo, parametros.get(vCampo));
			}

			//UPDATE VALUES
			isUpdateExitoso = bd.update(tabla, values, valores, null);

			//CLOSE DATABASE
			bd.close();
		}catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return isUpdateExitoso == 1 ? true : false;
	}

	/**
	 * Sets status = 2 on every row of the listed tables and of rel_status_caso_local. Status 2 is
	 * the one that selectDetalles labels 'Por Enviar'. The statements run one by one without a
	 * transaction, so if a later table fails, the earlier updates stay applied and false is
	 * returned.
	 */
	public boolean regresarTodos(){
		try{
			HashSet<String> tablas = new HashSet<String>();
			tablas.add("origen_semillas");

			tablas.add("semilla_producir");
			tablas.add("seleccion_terreno");
			tablas.add("seleccion_terreno_ciclo");
			tablas.add("inspeccion_siembra");
			tablas.add("inspeccion_datos_siembra");
			tablas.add("inspeccion_datos_tecnicos");

			tablas.add("rel_datos_tecnicos_quimicos");
			tablas.add("evaluacion_tecnica");
			tablas.add("resumen_estacion");
			tablas.add("detalles_evaluacion_tecnica");
			tablas.add("estimacion_cosecha");
			tablas.add("resumen_estacion_cosecha");
			tablas.add("detalles_estimacion_cosecha");
			tablas.add("inspeccion_cosecha");
			SQLiteDatabase bd = getWritableDatabase();

			// A HashSet gives no defined order, and it doesn't matter here, because each statement
			// touches a single table.
			for(String tabla : tablas){

				String query = "update " + tabla +" SET status = 2";

				bd.execSQL(query);

			}

			bd.execSQL("UPDATE rel_status_caso_local SET status = 2 ");

			//CERRAR CONEXION A LA BASE DE DATOS
			bd.close();
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}


	/**
	 * Seeds a table from assets/db/<table>.txt. The first line lists the column names separated by
	 * "|", and every later line is one row. Rows are grouped into multi-row INSERT statements of
	 * up to 200 rows, all built first and run afterwards. The method returns false on an I/O or
	 * SQLite error; a file that is empty is left unread and the method returns true.
	 */
	public boolean fillTable(SQLiteDatabase db,String table){

		try{
			Map<Integer,String> map_result = new HashMap<Integer,String>();
			StringBuilder query = new StringBuilder();

			InputStream in = this.context.getAssets().open("db/" + table + ".txt");
			int size = in.available();

			// The file is parsed only when available() reports bytes. Otherwise no statement is
			// built and the table stays empty.
			if(size > 0) {
				BufferedReader leer = null;
				leer = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String str = "";
				boolean isHeaderLine = true;
				int counterLine = 0;

				String queryInsert = "";

				while ((str = leer.readLine()) != null) {
					// String.split drops trailing empty fields, so a row ending in "|" yields
					// fewer values than there are header columns, and its batch's INSERT will not
					// match the column count.
					String[] arrLine = str.split("\\|");

					if (isHeaderLine) {
						queryInsert = "INSERT INTO " + table + " ( ";

						//Armar Insert
						for (int i = 0; i < arrLine.length; i++) {
							queryInsert += arrLine[i] + ",";
						}

						// Cuts the trailing comma after the last column. For example, the header
						// "id|name|status" becomes "INSERT INTO t ( id,name,status)  VALUES ".
						queryInsert = queryInsert.substring(0, queryInsert.length() - 1) + ")  VALUES ";

						query = new StringBuilder().append(queryInsert);
						isHeaderLine = false;
					} else {
						query.append("(");
						for (int i = 0; i < arrLine.length; i++) {
							// Every value is written as a single-quoted text literal. The literal
							// three-character sequence backslash-asterisk-n becomes a real
							// newline, and all double quotes are removed.
							query.append("'").append(arrLine[i].replace("\\*n", "\n").replace("\"","")).append("',");
						}
						// Removes the comma after the row's last value, closes the row tuple, and
						// adds a comma so the next tuple can follow. For example, "1|Maiz|1"
						// appends "('1','Maiz','1'),".
						query = new StringBuilder().append(query.substring(0, query.length() - 1)).append(")").append(",");
						counterLine++;

						// Se insertan bloques de 200 registros por sentencia
						if (counterLine == 200) {
							// Turns the trailing tuple comma into the statement terminator and
							// stores the statement under keys 1, 2, 3 and so on. The builder is
							// then reset to the bare INSERT prefix for the next batch.
							String insertQry = query.substring(0, query.length() - 1) + ";";
							map_result.put(map_result.size() + 1, insertQry);
							counterLine = 0;
							query = new StringBuilder().append(queryInsert);
						}
					}
				}

				// Flushes the final partial batch. For example, 450 data rows produce statements
				// of 200, 200 and 50 rows. A file with only a header line produces none.
				if (counterLine > 0) {
					String insertQry = query.substring(0, query.length() - 1) + ";";
					map_result.put(map_result.size() + 1, insertQry);
				}

			}
			in.close();

			// A batch that fails throws SQLiteException and the method returns false, but batches
			// already executed remain in the table.
			for(Integer idQuery:map_result.keySet()){
				db.execSQL(map_result.get(idQuery));
			}

		}catch(IOException io){
			io.printStackTrace();
			return false;
		}catch(SQLiteException ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Deletes the row of Constants.table1 with this id. It returns true only when exactly one row
	 * was removed.
	 */
	public boolean eliminar(int id) {

		int isDeleteExitoso = 0;

		try{
			//OBTENER SQL LITE DATABASE
			SQLiteDatabase bd = getWritableDatabase();

			//DELETE VALUES
			isDeleteExitoso = bd.delete(Constants.table1, " id=" + id, null);

			//CLOSE DATABASE
			bd.close();
		}catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return isDeleteExitoso == 1 ? true : false;
	}


	/**
	 * Returns the id and name columns of a catalog table, sorted by name (the second column).
	 */
	public Cursor selectFromTabla(String tabla){

		Cursor c = null;
		try{
			SQLiteDatabase bd = getWritableDatabase();

			//QUERY
			String query = "SELECT id, name from " + tabla + " order by 2";
			//EJECUTAR TECHO
			c = bd.rawQuery(query,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}


	/**
	 * Lists the cycles of one land selection, each with its crop name, sorted by ciclo_id. The
	 * inner join leaves out cycles whose cultivo_id has no row in cultivos.
	 */
	public Cursor SelectCiclos(String seleccionTerrenoId){

		Cursor c = null;

		try{
			SQLiteDatabase bd = getWritableDatabase();

			//QUERY
			String query = "SELECT d.id, d.ciclo_id as 'Ciclo', d.ano_produccion as 'Año', " +
					"cult.name as Cultivo " +
					"FROM seleccion_terreno_ciclo d " +
					"INNER JOIN cultivos cult ON d.cultivo_id = cult.id " +
					"WHERE d.seleccion_terreno_id = " + seleccionTerrenoId + " order by 2 ";

			//EJECUTAR TECHO
			c = bd.rawQuery(query,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}


	/**
	 * Looks up a location in casos_local by both id and table_id. Both values are placed into the
	 * SQL unquoted, so they must be numeric text.
	 */
	public Cursor selectRecordFromUbicaciones(String id, String tabla_id) {

		Cursor cursor_result = null;

		try {
			SQLiteDatabase bd = getReadableDatabase();

			String qry = "SELECT * FROM casos_local WHERE id = " + id + " AND table_id = " + tabla_id;

			cursor_result = bd.rawQuery(qry, null);

		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return cursor_result;
	}

	/**
	 * Returns every casos_local row for one caso_id.
	 */
	public Cursor selectRecordFromUbicaciones(String caso_id) {

		Cursor cursor_result = null;

		try {
			SQLiteDatabase bd = getWritableDatabase();

			String qry = "SELECT T.* FROM  casos_local as T  WHERE T.caso_id = " + caso_id;

			cursor_result = bd.rawQuery(qry, null);

		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return cursor_result;
	}


	/**
	 * The clave value is bound as a parameter rather than concatenated into the SQL.
	 */
	public Cursor selectRecordFromClave(String clave) {

		Cursor cursor_result = null;

		String tabla = Constants.table1;

		try {
			SQLiteDatabase bd = getWritableDatabase();

			String qry = "SELECT * FROM " + tabla + " WHERE clave = ?";

			cursor_result = bd.rawQuery(qry, new String[]{String.valueOf(clave)});

		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return cursor_result;
	}

	/**
	 * Whole row of Constants.table1 for one id. If no row matches, the cursor is empty, not null.
	 */
	public Cursor selectRecordFromID(String id){

		Cursor c = null;

		String tabla = Constants.table1;

		try{
			SQLiteDatabase bd = getWritableDatabase();

			//QUERY
			String query = "SELECT * FROM " + tabla + " WHERE id = " + id;

			//EJECUTAR TECHO
			c = bd.rawQuery(query,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}


	public Cursor selectRecordFromID(String tabla, String id){

		Cursor c = null;

		try{
			SQLiteDatabase bd = getWritableDatabase();

			//QUERY
			String query = "SELECT * FROM " + tabla + " WHERE id = " + id;

			//EJECUTAR TECHO
			c = bd.rawQuery(query,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}


	/**
	 * Picks a display query by the upper-cased table name. Unmatched names fall back to SELECT *
	 * by id on that table.
	 */
	public Cursor selectDetalles(String tabla,String id){

		Cursor c = null;

		try{
			SQLiteDatabase bd = getWritableDatabase();

			switch(tabla.toUpperCase()){
				case "RECORDS":

					// The LEFT JOIN keeps records that have no matching location. SQLite's ||
					// yields NULL when any operand is NULL, so such rows fall back to "(id) "
					// followed by caso_id. Otherwise parcel 'P1' with codigo_caso 'C9' shows as
					// P1, then [C9] on the next line. The inner joins drop records whose action or
					// phenology is missing.
					qry = "SELECT t.datetime_cel as Fecha_Hora," +
							" t.datetime_satellite as Hora_Sat," +
							" CASE WHEN u. parcel || '\n[' || codigo_caso || ']\n' IS NOT NULL THEN u. parcel || '\n[' || codigo_caso || ']\n' ELSE '(id) ' || t.caso_id " +
							" END as Ubicacion, " +
							" t.longitude as Longitud," +
							" t.latitude as Latitud," +
							" t.accuracy as Precisión," +
							" t.distance_location as Distancia_a_Trampa," +
							" CASE WHEN t.status = 1 THEN 'Enviado' WHEN t.status = 2 THEN 'Por Enviar' WHEN t.status = 3 THEN 'Pendiente' ELSE 'Otro' END as Status," +
							" act.description as Actividad," +
							" fen.description as Fenologia," +
							" t.table_id," +
							" t.capture as Captura" +
							" FROM " + Constants.table1 +
							" as t LEFT JOIN casos_local as u ON t.caso_id = u.id AND t.table_id = u.table_id" +
							" INNER JOIN actions as act on act.action_id = t.action_id" +
							" INNER JOIN phenology as fen on fen.phenology_id = t.phenology_id" +
							" WHERE t.id = " + id;
					break;

				case "LOCATIONS":
					// Returns the location's catalog fields under Spanish column labels. Only id
					// is used in the filter.
					qry = "SELECT  " +
							" id, " +
							" name as 'Código', " +
							" program_id as 'Programa ID', " +
							" program_name as 'Programa', " +
							" fld_city_name as 'Campo/Comunidad', " +
							" trap_type_id as 'Tipo Trampa ID', " +
							" trap_type_name as 'Tipo Trampa', " +
							" lure_id as 'Atrayente ID', " +
							" lure_name as 'Atrayente', " +
							" problem_id as 'Problema ID', " +
							" problem_name as 'Problema', " +
							" latitude as 'Latitud', " +
							" longitude as 'Longitud', " +
							" table_id as 'Tabla ID', " +
							" status " +
							" FROM locations " +
							" WHERE id = " + id;

					break;

				default:
					qry = " SELECT * FROM " + tabla + " as t WHERE id = " + id + " ";
					break;
			}

			//EJECUTAR TECHO
			c = bd.rawQuery(qry,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}



	/**
	 * Three-argument form. For RECORDS it leaves out the table_id column. For LOCATIONS it also
	 * requires table_id = extra. The default branch ignores extra.
	 */
	public Cursor selectDetalles(String tabla,String id,String extra){

		Cursor c = null;

		try{
			SQLiteDatabase bd = getWritableDatabase();

			switch(tabla.toUpperCase()){
				case "RECORDS":

					qry = "SELECT t.datetime_cel as Fecha_Hora," +
							" t.datetime_satellite as Hora_Sat," +
							" CASE WHEN u. parcel || '\n[' || codigo_caso || ']\n' IS NOT NULL THEN u. parcel || '\n[' || codigo_caso || ']\n' ELSE '(id) ' || t.caso_id  " +
							"END as Ubicacion, " +
							" t.longitude as Longitud," +
							" t.latitude as Latitud," +
							" t.accuracy as Precisión," +
							" t.distance_location as Distancia_a_Trampa," +
							" CASE WHEN t.status = 1 THEN 'Enviado' WHEN t.status = 2 THEN 'Por Enviar' WHEN t.status = 3 THEN 'Pendiente' ELSE 'Otro' END as Status," +
							" act.description as Actividad," +
							" fen.description as Fenologia," +
							" t.capture as Captura" +
							" FROM " + Constants.table1 +
							" as t LEFT JOIN casos_local as u ON t.caso_id = u.id AND t.table_id = u.table_id" +
							" INNER JOIN actions as act on act.action_id = t.action_id" +
							" INNER JOIN phenology as fen on fen.phenology_id = t.phenology_id" +
							" WHERE t.id = " + id;
					break;

				case "LOCATIONS":

					qry = "SELECT  " +
							" id, " +
							" name as 'Código', " +
							" program_id as 'Programa ID', " +
							" program_name as 'Programa', " +
							" fld_city_name as 'Campo/Comunidad', " +
							" trap_type_id as 'Tipo Trampa ID', " +
							" trap_type_name as 'Tipo Trampa', " +
							" lure_id as 'Atrayente ID', " +
							" lure_name as 'Atrayente', " +
							" problem_id as 'Problema ID', " +
							" problem_name as 'Problema', " +
							" latitude as 'Latitud', " +
							" longitude as 'Longitud', " +
							" table_id as 'Tabla ID', " +
							" status " +
							" FROM locations " +
							" WHERE id = " + id +
							" AND table_id = " + extra;
					break;

				default:
					qry = " SELECT * FROM " + tabla + " as t WHERE id = " + id + " ";
					break;
			}

			//EJECUTAR TECHO
			c = bd.rawQuery(qry,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}


	/**
	 * Selects only the requested columns. HashSet order is not defined, so callers should read
	 * values by column name rather than by position. An empty set cuts the space after SELECT,
	 * which produces a syntax error and a null Cursor.
	 */
	public Cursor selectRecordFromID(HashSet<String> campos, String tabla, String id){

		Cursor c = null;

		try{
			SQLiteDatabase bd = getWritableDatabase();

			String qry = " SELECT ";

			for(String campo:campos){
				qry += campo + ",";
			}

			qry = qry.substring(0,qry.length() - 1);

			qry += " FROM " + tabla + " WHERE id = " + id;

			//EJECUTAR TECHO
			c = bd.rawQuery(qry,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}

	/**
	 * Cases joined to their status rows. A caso_id with several matching rel_status_caso_local
	 * rows appears once per match.
	 */
	public Cursor selectClavesPorStatus(int status){

		Cursor c = null;

		String tabla = Constants.table1;

		try{
			SQLiteDatabase bd = getWritableDatabase();

			String qry = "SELECT t.* " +
					"FROM casos_local t " +
					"INNER JOIN rel_status_caso_local rel on t.caso_id = rel.caso_id " +
					"WHERE rel.status = " + status;

			c = bd.rawQuery(qry, null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}

	/**
	 * Returns the ids of Constants.table1 rows with this date in the column named by fldId. The
	 * date is bound as a parameter; fld_id is concatenated.
	 */
	public Cursor getIDFechaCampo(String fecha,String fld_id){

		Cursor c = null;

		String tabla = Constants.table1;

		try{
			SQLiteDatabase bd = getWritableDatabase();

			String query = "SELECT id from " + tabla + " WHERE fecha = ? AND " + fldId + " = " + fld_id;

			//EJECUTAR TECHO
			c = bd.rawQuery(query,new String[]{String.valueOf(fecha)});

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}

	/**
	 * Adds a status filter and keeps only the highest id, which is the most recently inserted row
	 * when ids are autoassigned.
	 */
	public Cursor getIDFechaCampo(String fecha,String fld_id,String status){

		Cursor c = null;

		String tabla = Constants.table1;

		try{
			SQLiteDatabase bd = getWritableDatabase();

			String query = "SELECT id from " + tabla + " WHERE fecha = ? AND " + fldId + " = " + fld_id + " AND status = " + status + " ORDER BY 1 DESC LIMIT 1 ";

			//EJECUTAR TECHO
			c = bd.rawQuery(query,new String[]{String.valueOf(fecha)});

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}

	/**
	 * Same lookup as the previous overload, on a table chosen by the caller.
	 */
	public Cursor getIDFechaCampo(String tabla,String fecha,String fld_id,String status){

		Cursor c = null;


		try{
			SQLiteDatabase bd = getWritableDatabase();

			String query = "SELECT id from " + tabla + " WHERE fecha = ? AND " + fldId + " = " + fld_id + " AND status = " + status + " ORDER BY 1 DESC LIMIT 1 ";

			//EJECUTAR TECHO
			c = bd.rawQuery(query,new String[]{String.valueOf(fecha)});

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}
	/**
	 * visita_id is the first placeholder, so id is added to args before the filters append their
	 * own values in placeholder order.
	 */
	public Cursor getIDDetalleVerif(String id, Map<String,String> filtros){

		Cursor c = null;

		String tabla = Constants.table2;

		try{
			SQLiteDatabase bd = getWritableDatabase();

			String query = " SELECT id from " + tabla + " WHERE visita_id = ? ";

			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(id));
			query += getFiltrosConArgs(filtros, args);

			//EJECUTAR TECHO
			c = bd.rawQuery(query,args.toArray(new String[0]));

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}

	/**
	 * Returns the key of the first row whose name equals valor, as text. The key column comes from
	 * Constants.mapCatalogosID, and "id" is used when the table has no entry. The result is ""
	 * when nothing matches and "-1" on a SQLite error.
	 */
	public String getIDPorValor(String tabla,String valor){

		String id = "";

		try{
			SQLiteDatabase bd = getWritableDatabase();

			String fld_id = "id";

			try{
				fld_id = Constants.mapCatalogosID.get(tabla);
			}catch(Exception ex){

			}

			if(fld_id == null){
				fld_id = "id";
			}

			String query = "SELECT " + fld_id + " FROM " + tabla + " WHERE name = ? LIMIT 1 ";

			//EJECUTAR TECHO
			Cursor c = bd.rawQuery(query,new String[]{String.valueOf(valor)});

			// With LIMIT 1 this loop body runs at most once.
			if(c.moveToFirst()){
				do{
					id = c.getString(0);
				}while(c.moveToNext());
			}
			c.close();

			bd.close();
		}catch(SQLiteException ex){
			id = "-1";
			ex.printStackTrace();
		}


		return id;
	}


	/**
	 * Matches valor against the column campo, which the caller chooses, and always returns the id
	 * column. It returns "" when nothing matches and "-1" on error.
	 */
	public String getIDPorValor(String tabla,String valor,String campo){

		String id = "";

		try{
			SQLiteDatabase bd = getWritableDatabase();

			String query = "SELECT id from " + tabla + " WHERE " + campo + " = ? LIMIT 1 ";

			//EJECUTAR TECHO
			Cursor c = bd.rawQuery(query,new String[]{String.valueOf(valor)});

			if(c.moveToFirst()){
				do{
					id = c.getString(0);
				}while(c.moveToNext());
			}
			c.close();

			bd.close();
		}catch(SQLiteException ex){
			id = "-1";
			ex.printStackTrace();
		}

		return id;
	}

	/**
	 * Reverse of getIDPorValor: returns the column campo of the first row whose name equals valor,
	 * as an open Cursor.
	 */
	public Cursor getCursorByName(String tabla,String valor, String campo){

		Cursor c = null;

		try{
			SQLiteDatabase bd = getWritableDatabase();

			String fld_id = campo;


			String query = "SELECT " + fld_id + " from " + tabla + " WHERE name = ? LIMIT 1 ";

			//EJECUTAR TECHO
			c = bd.rawQuery(query,new String[]{String.valueOf(valor)});

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}


		return c;
	}

	/**
	 * Returns the name for an id, "" when the id is absent, and "-1" when the query fails.
	 */
	public String getValorPorID(String tabla,String id){

		String valor = "";

		try{
			SQLiteDatabase bd = getWritableDatabase();

			String query = "SELECT name from " + tabla + " WHERE id = " + id + " LIMIT 1 ";

			//EJECUTAR TECHO
			Cursor c = bd.rawQuery(query,null);

			if(c.moveToFirst()){
				do{
					valor = c.getString(0);
				}while(c.moveToNext());
			}
			c.close();

			bd.close();
		}catch(SQLiteException ex){
			valor = "-1";
			ex.printStackTrace();
		}

		return valor;
	}

	/**
	 * Follows cat_unidad_produccion.empresa_id to cat_empresas and returns that company name, with
	 * the same "" and "-1" sentinels as getValorPorID.
	 */
	public String getEmpresaFromUP(String idUP){

		String valor = "";

		try{
			SQLiteDatabase bd = getWritableDatabase();

			String query = "SELECT cat_empresas.name " +
					"FROM cat_empresas " +
					"INNER JOIN cat_unidad_produccion ON cat_unidad_produccion.empresa_id = cat_empresas.id " +
					"WHERE cat_unidad_produccion.id = " + idUP + " LIMIT 1 ";

			//EJECUTAR TECHO
			Cursor c = bd.rawQuery(query,null);

			if(c.moveToFirst()){
				do{
					valor = c.getString(0);
				}while(c.moveToNext());
			}

			bd.close();
		}catch(SQLiteException ex){
			valor = "-1";
			ex.printStackTrace();
		}

		return valor;
	}

	/**
	 * Runs one statement that returns no rows. It returns false only on SQLiteException.
	 */
	public boolean execute(String query){

		try{
			SQLiteDatabase bd = getWritableDatabase();

			//EJECUTAR TECHO
			bd.execSQL(query);

			bd.close();
		}catch(SQLiteException ex){
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	public Cursor selectFromTable(String tabla){

		Cursor c = null;
		try{
			SQLiteDatabase bd = getWritableDatabase();



			//QUERY
			String query = "SELECT id, name from " + tabla + " order by 2";
			//EJECUTAR TECHO
			c = bd.rawQuery(query,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}

	/**
	 * Varieties of one crop, as id and name, sorted by name.
	 */
	public Cursor getVariedades(String cultivoId){

		Cursor c = null;
		try{
			SQLiteDatabase bd = getWritableDatabase();



			//QUERY
			String query = "SELECT id, name from variedades WHERE cultivo_id = " + cultivoId + " order by 2";
			//EJECUTAR TECHO
			c = bd.rawQuery(query,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}

	public Cursor getQuimicos(String tabla) {

		Cursor c = null;
		try {
			SQLiteDatabase bd = getWritableDatabase();


			//QUERY
			String query = "SELECT id,name from " + tabla + " order by 2";
			//EJECUTAR TECHO
			c = bd.rawQuery(query, null);

		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}

		return c;
	}
	/**
	 * CAT_MODULOS_NUEVA rows get the label "punto - name" and are sorted by punto and then by that
	 * label. CATEGORIAS keeps only rows with status above zero. Other tables return id and name
	 * sorted by name.
	 */
	public Cursor selectFromTable(String tabla, boolean tipoCuestionario){

		Cursor c = null;

		try{
			SQLiteDatabase bd = getWritableDatabase();

			switch(tabla.toUpperCase()){
				case "CAT_MODULOS_NUEVA":
					qry = "SELECT id, punto || ' - ' || name as name, status FROM " + tabla + " ORDER BY punto,2 ";
					break;

				case "CATEGORIAS":
					qry = "SELECT id, name from " + tabla + " WHERE status > 0 order by 2";
					break;

				default:
					qry = "SELECT id, name from " + tabla + " order by 2";
					break;
			}

			//EJECUTAR TECHO
			c = bd.rawQuery(qry,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}

	/**
	 * fields is inserted as the column list. PHENOLOGY and ACTIONS alias their own key as id, so
	 * callers can read "id" whatever the table. CATEGORIAS ignores fields. CASOS_LOCAL keeps only
	 * estatus_caso_id 1 to 6 and sorts by the parcel/codigo label.
	 */
	public Cursor selectFromTable(String tabla,String fields){

		Cursor c = null;
		try{
			SQLiteDatabase bd = getReadableDatabase();

			switch(tabla.toUpperCase()){
				case "PHENOLOGY":
					qry = "SELECT phenology_id as id, " + fields + " FROM " + tabla;
					break;
				case "ACTIONS":
					qry = "SELECT action_id as id, " + fields + " FROM " + tabla;
					break;
				case "CATEGORIAS":
					qry = "SELECT id, name from " + tabla + " WHERE status > 0 order by 2";
					break;
				case "CASOS_LOCAL":
					qry = "SELECT " + fields + " FROM " + tabla + " WHERE estatus_caso_id IN (1,2,3,4,5,6) ORDER BY parcel || '\n[' || codigo_caso || ']\n' ASC ";
					break;
				default:
					qry = "SELECT " + fields + " FROM " + tabla;
					break;
			}

			//EJECUTAR TECHO
			c = bd.rawQuery(qry,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}

	public Cursor getCountFromTable(String tabla, boolean activo){

		Cursor c = null;

		try{

			// The WHERE 1 = 1 in the next line lets this optional clause begin with AND.
			String where = (activo) ? " AND status = 1 " : "";

			// Always yields a single row whose Cuenta column holds the count, zero included.
			String qry = "SELECT COUNT(1) AS Cuenta FROM " + tabla + " WHERE 1 = 1 " + where;

			SQLiteDatabase bd = getReadableDatabase();

			//EJECUTAR TECHO
			c = bd.rawQuery(qry,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}


	public Cursor getCountFromTableCasos(){

		Cursor c = null;

		try{

			String where = "";

			String qry = "SELECT COUNT(1) AS Cuenta FROM casos_local WHERE 1 = 1 " + where;

			SQLiteDatabase bd = getReadableDatabase();

			//EJECUTAR TECHO
			c = bd.rawQuery(qry,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}


	/**
	 * Finds cases with estatus 1 to 6 inside a rectangle around the point. Each half-side is
	 * Constants.distLat or Constants.distLon metres divided by 111000 metres per degree. For
	 * example, 555 m gives 0.005 degrees, so latitude 20.0 spans 19.995 to 20.005. The rectangle
	 * is measured in degrees, not metres.
	 */
	public Cursor getNearlyPoints(Double latitud, Double longitud){

		Cursor c = null;

		// Metros aproximados por grado
		Double fixedLengthLat = 111000.00d;
		Double difLAT = Constants.distLat / fixedLengthLat;
		Double difLNG = Constants.distLon / fixedLengthLat;

		try{
			SQLiteDatabase bd = getWritableDatabase();

			String query = "SELECT " +
					"caso_id, " +
					"parcel || '\n[' || codigo_caso || ']\n', "+
					"longitud, " +
					"latitud, " +
					"estatus_caso_id  " +
					"FROM casos_local " +
					"WHERE  estatus_caso_id IN (1,2,3,4,5,6) AND  " +
					"longitud BETWEEN (" + longitud + " - "  + difLNG + " ) AND (" + longitud + " + "  + difLNG + " ) " +
					" AND  latitud BETWEEN (" + latitud + " - "  + difLAT + " ) AND (" + latitud + " + "  + difLAT + " ) ";
			//EJECUTAR TECHO
			c = bd.rawQuery(query, null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}

	/**
	 * Same box, without the status filter. It leaves out locations whose "id-table_id" pair
	 * already occurs in Constants.table1 rows with today's date (device local time, yyyy-MM-dd)
	 * and status 1 or 2.
	 */
	public Cursor getNearlyPoints(Double latitud, Double longitud, boolean isActivity){

		Cursor c = null;

		Double fixedLengthLat = 111000.00d;
		Double difLAT = Constants.distLat / fixedLengthLat;
		Double difLNG = Constants.distLon / fixedLengthLat;

		String date = DateFormat.format("yyyy-MM-dd", new Date()).toString();

		try{
			SQLiteDatabase bd = getWritableDatabase();

			String query = "SELECT id, parcel || '\n[' || codigo_caso || ']\n', longitud, latitud, table_id FROM casos_local WHERE  " +
					"longitud BETWEEN (" + longitud + " - "  + difLNG + " ) AND (" + longitud + " + "  + difLNG + " ) " +
					" AND  latitud BETWEEN (" + latitud + " - "  + difLAT + " ) AND (" + latitud + " + "  + difLAT + " ) " +
					" AND id || '-' || table_id NOT IN ( " +
					"SELECT DISTINCT location_id || '-' || table_id FROM  " +
					Constants.table1 +
					" WHERE  fecha = '" + date + "'" +
					"  AND status BETWEEN 1 AND 2) ";


			//EJECUTAR TECHO
			c = bd.rawQuery(query, null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}

	/**
	 * filtros is appended after WHERE 1 = 1 and so must begin with " AND ", for example the text
	 * built by getFiltrosFromMap. A null or empty fields value selects every column.
	 */
	public Cursor SelectFromTabla(String tabla,String fields,String filtros){

		Cursor c = null;

		try{

			String qry = "SELECT " + ((fields == null || fields.compareTo("") == 0) ? "*" : fields)+ " FROM " + tabla + " WHERE 1 = 1 " + filtros;

			SQLiteDatabase bd = getWritableDatabase();

			//EJECUTAR TECHO
			c = bd.rawQuery(qry,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}

	/**
	 * The ORDER BY is added only when order is non-null.
	 */
	public Cursor SelectFromTabla(String tabla,String fields,String filtros,String order){

		Cursor c = null;

		try{

			String qry = "SELECT " + ((fields == null || fields.compareTo("") == 0) ? "*" : fields) + " FROM " + tabla + " WHERE 1 = 1 " + filtros;

			if(order != null){
				qry+= " ORDER BY  " + order;
			}

			SQLiteDatabase bd = getWritableDatabase();

			//EJECUTAR TECHO
			c = bd.rawQuery(qry,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}

	public Cursor getColumns(){

		Cursor c = null;

		try{

			String qry = " PRAGMA table_info('" + Constants.table1 + "')";

			SQLiteDatabase bd = getWritableDatabase();

			//EJECUTAR TECHO
			c = bd.rawQuery(qry,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}


	/**
	 * Counts the Constants.table2 rows for one visit. The filter values are bound as arguments;
	 * the filter keys and id are concatenated.
	 */
	public Cursor getCountDetalle(String id,Map<String,String> filtros){

		Cursor c = null;

		try{

			String qry = " SELECT count(1) FROM " + Constants.table2 + " WHERE visita_id = " + id;

			List<String> args = new ArrayList<String>();
			qry += getFiltrosConArgs(filtros, args);

			SQLiteDatabase bd = getWritableDatabase();

			//EJECUTAR TECHO
			c = bd.rawQuery(qry,args.toArray(new String[0]));

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}


	public Cursor getColumns(String tabla){

		Cursor c = null;

		try{

			String qry = " PRAGMA table_info('" + tabla + "')";

			SQLiteDatabase bd = getWritableDatabase();

			//EJECUTAR TECHO
			c = bd.rawQuery(qry,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}

	public String getColumns(String tabla,boolean list){

		String regresar = "";

		String qry = " PRAGMA table_info('" + tabla + "')";

		try{
			SQLiteDatabase bd = getReadableDatabase();

			Cursor cColumns = bd.rawQuery(qry,null);

			if(cColumns.moveToFirst()){
				do{
					regresar += " " + cColumns.getString(cColumns.getColumnIndex("name")) + ",";
				}while(cColumns.moveToNext());

				// Removes only the comma after the last name.
				regresar = regresar.substring(0,regresar.length() - 1);
			}

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return regresar;
	}

	public Cursor getCursorFromQuery(String qry){

		Cursor c = null;

		try{
			SQLiteDatabase bd = getWritableDatabase();

			//EJECUTAR TECHO
			c = bd.rawQuery(qry,null);

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return c;
	}

	/**
	 * Lists user tables by name, leaving out Android's android_metadata and SQLite's
	 * sqlite_sequence. The first column is the constant 1.
	 */
	public Cursor getTablesFromDatabase(){

		Cursor cursor_result = null;

		try{
			SQLiteDatabase bd = getWritableDatabase();

			String query = "SELECT 1, name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence') ORDER BY name";

			cursor_result = bd.rawQuery(query,null);


		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return cursor_result;
	}


	/**
	 * Each requested name becomes a LIKE term, so "%" patterns work and ASCII letters match
	 * without regard to case. For example, {"cultivos","ciclos"} yields "(name LIKE 'cultivos' OR
	 * name LIKE 'ciclos' )". An empty set returns all user tables.
	 */
	public Cursor getTablesFromDatabase(HashSet<String> tablas){

		Cursor cursor_result = null;

		try{
			String appendTablas = "(";

			SQLiteDatabase bd = getWritableDatabase();

			String query = "SELECT 1, name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence') ";

			for(String tabla:tablas){
				appendTablas += "name LIKE '" + tabla + "' OR ";
			}

			if(!tablas.isEmpty()){
				// Cutting 3 characters removes "OR " and keeps the space before the closing
				// parenthesis.
				appendTablas = appendTablas.substring(0, appendTablas.length() - 3) + ")";

				query = "SELECT 1, name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence')  AND " + appendTablas;
			}

			// There is no leading space. This works because the query ends in ")" or in a space in
			// both branches.
			query += "ORDER BY name";

			cursor_result = bd.rawQuery(query,null);


		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return cursor_result;
	}

	/**
	 * Verification points for one production-unit type, sorted by name.
	 */
	public Cursor getPuntosVerificacion(String tipo_id){

		Cursor cursor_result = null;
		String query = "SELECT id, name as Nombre FROM cat_puntos_verif WHERE tipo_up_id = " + tipo_id + " ORDER BY name ";

		try{
			SQLiteDatabase bd = getWritableDatabase();
			cursor_result = bd.rawQuery(query,null);

		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return cursor_result;
	}


	public Cursor getVerificaciones(String id_punto){

		Cursor cursor_result = null;
		String query = "SELECT id, name FROM cat_verificaciones WHERE punto_verif_id = " + id_punto + " ORDER BY name ";

		try{
			SQLiteDatabase bd = getWritableDatabase();
			cursor_result = bd.rawQuery(query,null);

		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return cursor_result;
	}


	public Cursor getVerificacionesPorModuloYTipo(String id_modulo, String id_tipo){

		Cursor cursor_result = null;
		// Items of one module and one question type, labelled "punto - name" and sorted by punto.
		String query = "SELECT id, punto || ' - ' || name  as name FROM cat_verificaciones_nueva WHERE modulo_id = " + id_modulo + " AND tipo_cuestion_id = " + id_tipo + " ORDER BY punto ASC, 2";

		try{
			SQLiteDatabase bd = getWritableDatabase();
			cursor_result = bd.rawQuery(query,null);

		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return cursor_result;
	}

	public Cursor getObservaciones(String id_verificacion){

		Cursor cursor_result = null;
		// Sorting uses the table's name column, not the Nombre alias, which holds observacion.
		String query = "SELECT id, observacion as Nombre FROM cat_observaciones WHERE verificacion_id = " + id_verificacion + " ORDER BY name ";

		try{
			SQLiteDatabase bd = getWritableDatabase();
			cursor_result = bd.rawQuery(query,null);

		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return cursor_result;
	}


	public Cursor getCursorCatalogo(String tabla){
		Cursor cursor_result = null;
		String query = "SELECT id, name as Nombre FROM " + tabla;

		try{
			SQLiteDatabase bd = getWritableDatabase();
			cursor_result = bd.rawQuery(query,null);

		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return cursor_result;
	}

	/**
	 * agg is an SQL aggregate such as MIN or MAX, applied to the fecha column of Constants.table1.
	 * An aggregate without GROUP BY returns one row even on an empty table, and the value is then
	 * null. A SQLiteException also gives null.
	 */
	public String getDateLimit(String agg){

		String fecha = "";

		Cursor cursor_result = null;
		String query = "SELECT " + agg + "(fecha) as Fecha FROM " + Constants.table1 + "";

		try{
			SQLiteDatabase bd = getWritableDatabase();
			cursor_result = bd.rawQuery(query,null);

			if(cursor_result.moveToFirst()){
				fecha = cursor_result.getString(0);
			}else{
				java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance();
				Calendar cal = Calendar.getInstance();
				String calendario = df.format(cal.getTime());

				SimpleDateFormat simpleDateFormat =new SimpleDateFormat("yyyy-MM-dd");
				fecha = simpleDateFormat.format(calendario).toString();
			}

		}catch(SQLiteException e){
			fecha = null;

			e.printStackTrace();
		}

		return fecha;
	}

	/**
	 * Builds " AND key = value " clauses with values quoted by DatabaseUtils.sqlEscapeString,
	 * which doubles embedded single quotes. For example, {status: "1"} gives " AND status = '1' ".
	 * Keys are inserted unquoted, and an empty map gives "".
	 */
	public String getFiltrosFromMap(Map<String,String> filtros){

		String appendFiltros = "";

		if(filtros.size() > 0){

			for(String key:filtros.keySet()){
				appendFiltros += " AND " + key + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(filtros.get(key))) + " ";
			}

		}

		return appendFiltros;
	}

	/**
	 * Adds one " AND key = ? " per entry and, in the same loop, appends its value to args, so
	 * placeholders and arguments stay in the same order. Any placeholders already in the statement
	 * must have their values in args before this call. A null value becomes the text "null".
	 */
	private String getFiltrosConArgs(Map<String,String> filtros, List<String> args){

		String appendFiltros = "";

		for(String key:filtros.keySet()){
			appendFiltros += " AND " + key + " = ? ";
			args.add(String.valueOf(filtros.get(key)));
		}

		return appendFiltros;
	}


	/**
	 * Only findings with tipo_observacion_id 2 are returned, each with its module and verification
	 * names. The inner joins drop details whose visit, verification, production unit or module row
	 * is missing.
	 */
	public Cursor getDetallesFromVisita(String idVisita){
		Cursor cursor_result = null;


		String query = "SELECT VD.fechaHora as Fecha," +
				"CM.name as 'Módulo'," +
				"CV.name as 'Verificación'," +
				"CASE WHEN VD.tipo_observacion_id = 1 THEN 'OK' ELSE VD.observacion END as 'Observación', " +
				"CASE WHEN VD.tipo_observacion_id = 1 THEN 'N/A' ELSE VD.recomendacion END as 'Recomendación'  " +
				"FROM " + Constants.table1 + " AS V " +
				"INNER JOIN " + Constants.table2 + " AS VD ON VD.visita_id = V.id " +
				"INNER JOIN cat_verificaciones_nueva AS CV ON VD.verificacion_id = CV.id " +
				"INNER JOIN cat_unidad_produccion AS CUP ON V.unidad_produccion_id = CUP.id " +
				"INNER JOIN cat_modulos_nueva AS CM ON VD.modulo_id = CM.id " +
				"WHERE V.id = " + idVisita + " AND VD.tipo_observacion_id = 2 ";

		try{
			SQLiteDatabase bd = getReadableDatabase();
			cursor_result = bd.rawQuery(query,null);

		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return cursor_result;
	}

	/**
	 * Counts cases joined to rel_status_caso_local with the given status; the tabla argument plays
	 * no part. There is no try block, so a SQLite error reaches the caller. Both the cursor and
	 * the database are closed.
	 */
	public int getNumRegistrosPorStatus(String tabla, int status){
		String query = "SELECT COUNT(1) " +
				"FROM " +
				"casos_local AS t  " +
				"INNER JOIN rel_status_caso_local AS REL on t.caso_id = REL.caso_id " +
				" Where REL.status = " + String.valueOf(status);

		int count = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();

		db.close();
		return count;
	}

	/**
	 * Builds a catalog CREATE statement without running it. PHENOLOGY and ACTIONS use their own
	 * key columns and a description column. Any other name gets id, name, order_by and status,
	 * e.g. " CREATE TABLE IF NOT EXISTS ciclos ( id integer primary key, name text,order_by
	 * int,status int)".
	 */
	public String getCreateQryCatalogos(String tabla){

		String qry = " CREATE TABLE IF NOT EXISTS " + tabla +" ( ";

		switch (tabla.toUpperCase()){
			case "PHENOLOGY":
				qry += "phenology_id integer primary key, description text,order_by int,status int";
				break;
			case "ACTIONS":
				qry += "action_id integer primary key, description text,order_by int,status int";
				break;
			default:
				qry += "id integer primary key, name text,order_by int,status int";
				break;
		}

		qry += ")";


		return qry;
	}

	/**
	 * All Constants.table2 detail rows for one visit.
	 */
	public Cursor getAllDetallesWithMainId(String id){

		Cursor cursor_result = null;

		String query = "SELECT * FROM " + Constants.table2 + " WHERE visita_id = " + id;
		try{
			SQLiteDatabase bd = getReadableDatabase();
			cursor_result = bd.rawQuery(query,null);

		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return cursor_result;
	}

	/**
	 * count(1) always returns one row, so -1 is returned only when the query throws. A null status
	 * leaves out the status filter.
	 */
	public int getCountDetallesWithMainId(String table,String fieldMaster, String idMaster, String status){

		int count = -1;

		String query = "SELECT count(1) as cuenta FROM " + table + " WHERE " + fieldMaster + " = " + idMaster;

		if(status != null){
			query += " AND status = " + status;
		}

		try{
			SQLiteDatabase bd = getReadableDatabase();
			Cursor cursor = bd.rawQuery(query,null);
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * With active set, only rows whose status is 1 are returned.
	 */
	public Cursor getAllDetallesWithMainId(String table,String id,String fld_master,boolean active){

		Cursor cursor_result = null;

		String query = "SELECT * FROM " + table + " WHERE " + fld_master + " = " + id;

		if(active){
			query += " AND status = 1 ";
		}

		try{
			SQLiteDatabase bd = getReadableDatabase();
			cursor_result = bd.rawQuery(query,null);

		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return cursor_result;
	}

	public Cursor getAllDetallesWithMainId(String table,String id,String fld_master,String status){

		Cursor cursor_result = null;

		String query = "SELECT * FROM " + table + " WHERE " + fld_master + " = " + id + " AND status = " + status;

		try{
			SQLiteDatabase bd = getReadableDatabase();
			cursor_result = bd.rawQuery(query,null);

		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return cursor_result;
	}

	public Cursor getWithId(String tabla, String id) {

		Cursor cursor_result = null;

		String query = " SELECT * FROM " + tabla + " WHERE id = " + id;

		try {
			SQLiteDatabase bd = getWritableDatabase();
			cursor_result = bd.rawQuery(query, null);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}

		return cursor_result;
	}

	/**
	 * Returns 0 both for a visit with no details and when the query fails.
	 */
	public int getCuentaDetallesFromMain(String id){

		int count = 0;

		Cursor cursor_result = null;

		String query = "SELECT count(1) as cuenta FROM " + Constants.table2 + " WHERE visita_id = " + id;
		try{
			SQLiteDatabase bd = getReadableDatabase();
			cursor_result = bd.rawQuery(query,null);

			if(cursor_result.moveToFirst()){
				count = cursor_result.getInt(cursor_result.getColumnIndex("cuenta"));
			}

		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * Every value is stored as String.valueOf, so null becomes the text "null". With an empty
	 * filtros map, the WHERE " 1 = 1 " updates every row. The method returns true even when no row
	 * matched.
	 */
	public boolean updateFromMap(String tabla, Map<String,String> campos, Map<String,String> filtros){

		try{
			SQLiteDatabase bd = getWritableDatabase();

			ContentValues values = new ContentValues();

			for(String campo:campos.keySet()){
				values.put(campo, String.valueOf(campos.get(campo)));
			}

			List<String> args = new ArrayList<String>();
			String where = " 1 = 1 " + getFiltrosConArgs(filtros, args);

			bd.update(tabla, values, where, args.toArray(new String[0]));
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}


		return true;
	}


	public Cursor getAllWithId(String table,String id){

		Cursor cursor_result = null;

		String query = "SELECT * FROM " + table + " WHERE id = " + id;
		try{
			SQLiteDatabase bd = getReadableDatabase();
			cursor_result = bd.rawQuery(query,null);

		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return cursor_result;
	}

	/**
	 * Returns the column from the first row that matches the bound filters, or "" when none does.
	 * getColumnIndex needs column to be a plain column name. Nothing here is caught.
	 */
	public String getColumnValueFromTable(String table,String column, Map<String, String> filtros){

		String columnValue = "";

		String qry = " SELECT " + column + " FROM " + table + " WHERE 1 = 1 ";

		List<String> args = new ArrayList<String>();
		qry += getFiltrosConArgs(filtros, args);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(qry,args.toArray(new String[0]));

		if(cursor.moveToFirst()){
			columnValue = cursor.getString(cursor.getColumnIndex(column));
		}
		cursor.close();

		return columnValue;
	}

	/**
	 * Returns the follow-ups of a production unit that are still open (fecha_final empty or NULL),
	 * with module and point names. The cursor comes back already on its first row, or null when
	 * there are no rows or an error occurs.
	 */
	public Cursor checkSeguimiento(String idUp){

		Cursor cursor_result = null;

		try{
			String qry = " SELECT vdh.id, vdh.fecha_inicio as 'Fecha Inicio', cm.name as 'Módulo', cv.punto as 'Punto', vdh.observacion as 'Observación', vdh.recomendacion as 'Recomendación' " +
					"FROM visitas_detalle_historial vdh " +
					"INNER JOIN cat_verificaciones_nueva cv ON vdh.verificacion_id = cv.id " +
					"INNER JOIN cat_modulos_nueva cm ON cv.modulo_id = cm.id " +
					"WHERE vdh.up_id = " + idUp + " AND (vdh.fecha_final IS NULL OR vdh.fecha_final = '' OR vdh.fecha_final = null) ";

			SQLiteDatabase db = this.getReadableDatabase();
			cursor_result = db.rawQuery(qry,null);

			if(cursor_result.moveToFirst()){
				return cursor_result;
			}

		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}

		return null;
	}


	/**
	 * Same open follow-ups without joins, for callers that need only verificacion_id, observacion
	 * and recomendacion. It returns a cursor on its first row, or null.
	 */
	public Cursor getSeguimiento(String idUp){

		Cursor cursor_result = null;

		try{
			String qry = " SELECT vdh.verificacion_id, vdh.observacion, vdh.recomendacion " +
					"FROM visitas_detalle_historial vdh " +
					"WHERE vdh.up_id = " + idUp + " AND (vdh.fecha_final IS NULL OR vdh.fecha_final = '' OR vdh.fecha_final = null) ";

			SQLiteDatabase db = this.getReadableDatabase();
			cursor_result = db.rawQuery(qry,null);

			if(cursor_result.moveToFirst()){
				return cursor_result;
			}

		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}

		return null;
	}


	/**
	 * Returns 0 when no row exists for caso_id or the query fails.
	 */
	public int getStatusForCaso(String caso_id){

		int estatus = 0;

		Cursor cursor_result = null;

		String query = "SELECT estatus_caso_id AS estatus FROM casos_local WHERE caso_id = " + caso_id;
		try{
			SQLiteDatabase bd = getReadableDatabase();
			cursor_result = bd.rawQuery(query,null);

			if(cursor_result.moveToFirst()){
				estatus = cursor_result.getInt(cursor_result.getColumnIndex("estatus"));
			}

		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return estatus;
	}


	/**
	 * Keeps rows whose status is above 1. The cursor is returned positioned on its first row, or
	 * null when none match.
	 */
	public Cursor getInfoCasoFromTable(String caso_id, String table) {

		Cursor cursor_result = null;
		String query = "SELECT * FROM " + table + " WHERE caso_id = " + caso_id + " AND status > 1 ";

		try {
			SQLiteDatabase bd = this.getReadableDatabase();
			cursor_result = bd.rawQuery(query, null);

			if (cursor_result.moveToFirst()) {
				return cursor_result;
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * complemento is appended unchanged after the caso_id test, so it must begin with its own
	 * operator, e.g. "AND status = 2".
	 */
	public Cursor getInfoCasoFromTable(String caso_id, String table, String complemento) {

		Cursor cursor_result = null;
		String query = "SELECT * FROM " + table + " WHERE caso_id = " + caso_id + " " + complemento;

		try {
			SQLiteDatabase bd = this.getReadableDatabase();
			cursor_result = bd.rawQuery(query, null);

			if (cursor_result.moveToFirst()) {
				return cursor_result;
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * Selects the detail rows whose field_master points at a master row of the case, keeping only
	 * details with status above 1. It returns a cursor on its first row, or null.
	 */
	public Cursor getInfoCasoFromDetallesTable(String caso_id, String tabla_master, String tabla_detalles, String field_master) {

		Cursor cursor_result = null;

		String query = "SELECT " + tabla_detalles + ".* FROM " + tabla_detalles + " " +
				"INNER JOIN " + tabla_master + " on " + tabla_detalles + "." + field_master + " = " + tabla_master + ".id  " +
				"WHERE " + tabla_master + ".caso_id = " + caso_id + " AND " + tabla_detalles + ".status > 1 ";
		try {
			SQLiteDatabase bd = this.getReadableDatabase();
			cursor_result = bd.rawQuery(query, null);

			if (cursor_result.moveToFirst()) {
				return cursor_result;
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * Chooses a summary by exact, case-sensitive table name. The two detail cases aggregate
	 * without GROUP BY, so they always return one row, with null averages when nothing matches.
	 * The two summary cases group, so they return null when there is no data.
	 */
	public Cursor getResumenFromDetalles(String detalles_table, String field_master, String id_master){

		Cursor cursor_result = null;
		String query = "";

		switch (detalles_table){
			case "detalles_estimacion_cosecha":

				query = "SELECT " +
						" AVG(altura_planta) as prom_altura, " +
						" AVG(altura_insercion) as prom_altura_insercion, " +
						" AVG(num_nudos) as prom_nudos, " +
						" AVG(num_ramas) as prom_ramas, " +
						" AVG(num_of_sanos) as prom_or_frutales_sanos, " +
						" AVG(num_of_danados) as prom_or_frutales_danados, " +
						" AVG(num_of_totales) as prom_or_frutales, " +
						" AVG(num_of_semilla) as prom_organos_semilla " +
						" FROM " +
						" " + detalles_table +
						" WHERE " +
						" " + field_master + " = " + id_master;

				break;
			case "detalles_evaluacion_tecnica":

				query = "SELECT " +
						" AVG(altura) as prom_altura, " +
						"AVG(nudos) as prom_nudos, " +
						"AVG(hojas) as prom_hojas, " +
						"AVG(ramas) as prom_ramas " +
						"FROM " +
						" " + detalles_table +
						" WHERE " +
						" " + field_master + " = " + id_master;

				break;
			case "resumen_estacion_cosecha":
				// plantas_ha scales the average number of productive plants by 10000, and
				// area_cosechar multiplies that by the average healthy organs and the average
				// seeds. For example, 3 plants, 5 organs and 10 seeds give 30000 and 1500000.
				query = "SELECT " +
						" AVG(rec.num_plantas) as prom_plantas, " +
						"AVG(rec.num_plantas_productivas) as prom_p_productivas, " +
						"AVG(rec.num_plantas_improductivas) as prom_p_improductivas, " +
						"AVG(rec.num_plantas_acamadas) as prom_acamadas, " +

						"AVG(dec.altura_planta) as prom_altura, " +
						"AVG(dec.altura_insercion) as prom_altura_insercion, " +
						"AVG(dec.num_ramas) as prom_ramas, " +
						"AVG(dec.num_nudos) as prom_nudos, " +
						"AVG(dec.num_of_sanos) as prom_or_frutales_sanos, " +
						"AVG(dec.num_of_danados) as prom_or_frutales_danados, " +
						"AVG(dec.num_of_totales) as prom_or_frutales, " +
						"AVG(dec.num_of_semilla) as prom_organos_semilla, " +


						"(AVG(rec.num_plantas_productivas) * 10000) as plantas_ha, " +
						"(AVG(rec.num_plantas_productivas) * 10000) *  " +
						" AVG(dec.num_of_sanos) * " +
						"AVG(dec.num_of_semilla) as area_cosechar " +

						"  FROM         resumen_estacion_cosecha rec" +
						"   INNER JOIN        detalles_estimacion_cosecha dec ON rec.id = dec.resumen_estacion_cosecha_id" +
						"   WHERE rec.estimacion_cosecha_id = " + id_master + " " +
						"GROUP BY  dec.estimacion_cosecha_id";
				break;
			case "resumen_estacion":

				query = "SELECT  " +
						"AVG(re.num_plantas) AS prom_plantas, " +
						"(AVG(re.num_plantas) * 10000) as plantas_ha, AVG(re.prom_altura) AS prom_altura, " +
						"AVG(re.prom_nudos) AS prom_nudos, " +
						"AVG(re.prom_hojas) AS prom_hojas, " +
						"AVG(re.prom_ramas) AS prom_ramas, " +
						"AVG(re.prom_atipicas) AS prom_atipicas, " +
						"AVG(re.prom_enfermas) AS prom_enfermas, " +
						"AVG(re.prom_arvenses) AS prom_arvenses, " +
						"AVG(re.prom_hembras_lp) AS prom_hembras_lp, " +
						"AVG(re.prom_hembras_er) AS prom_hembras_er, " +
						"AVG(re.prom_machos_lp) AS prom_machos_lp, " +
						"AVG(re.prom_polinizadas) AS prom_polinizadas " +
						"  FROM         evaluacion_tecnica et" +
						"   INNER JOIN        resumen_estacion re ON et.id = re.evaluacion_tecnica_id" +
						"   WHERE re.evaluacion_tecnica_id = " + id_master +
						" GROUP BY  re.evaluacion_tecnica_id";
				break;
		}

		try {
			SQLiteDatabase bd = this.getReadableDatabase();
			cursor_result = bd.rawQuery(query,null);

			if(cursor_result.moveToFirst()){
				return cursor_result;
			}

		}catch(SQLiteException e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * ids is a comma-separated list inserted into IN (...), e.g. "3,7,9". Unlike the single-row
	 * updates, this one returns true whenever at least one row changed.
	 */
	public boolean updateStatusWithIds(String table, String status, String ids){

		int isUpdateExitoso = 0;

		try{
			//OBTENER SQL LITE DATABASE
			SQLiteDatabase bd = getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("status",status);

			//UPDATE VALUES
			isUpdateExitoso = bd.update(table, values, " id IN (" + ids + ")" , null);

			//CLOSE DATABASE
			bd.close();
		}catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return (isUpdateExitoso < 1) ? false : true;
	}

	/**
	 * Combines a discard with its case and four catalog names. Every join is INNER, so a missing
	 * catalog row hides the discard and the method returns null. The result holds caso_id twice,
	 * once from each of the first two tables.
	 */
	public Cursor selectDescarteInfo(String idDescarte){

		Cursor c = null;

		try{

			SQLiteDatabase bd = this.getWritableDatabase();

			String query = "SELECT " +
					" descartes.* ," +
					" casos_local.* ," +
					" ciclos.name as ciclo_name," +
					" cultivos.name as cultivo_name," +
					" epoca_ciclos.name as epoca_name," +
					" categorias.name as categoria_name" +
					" FROM descartes " +
					" INNER JOIN casos_local on descartes.caso_id = casos_local.caso_id" +
					" INNER JOIN cultivos on descartes.cultivo_id = cultivos.id" +
					" INNER JOIN ciclos on descartes.ciclo_id = ciclos.id" +
					" INNER JOIN epoca_ciclos on descartes.epoca_ciclo_id = epoca_ciclos.id" +
					" INNER JOIN categorias on descartes.categoria_id = categorias.id" +
					" WHERE descartes.id = " + idDescarte;

			c = bd.rawQuery(query,null);

			if(c.moveToFirst()){
				return c;
			}

		}catch(SQLiteException ex){
			ex.printStackTrace();
		}

		return null;
	}

	public boolean updateMainWithDetail(String idDescarte){
		return true;
	}

}
