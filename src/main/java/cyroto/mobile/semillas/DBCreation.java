/*
 * Supplies the SQL that builds a local SQLite schema: getDeclarations returns a freshly built map
 * from table name to a CREATE TABLE IF NOT EXISTS statement, and getTables returns a fixed array
 * of table names. The map and the array are filled independently, so a caller pairing them must
 * handle names found in only one of them, where a map lookup returns null. Constructing an
 * instance also writes "casos" into the static Constants.table1, so that shared value is set only
 * once some DBCreation has been built. Because every statement uses IF NOT EXISTS, running them
 * again is harmless, but editing a column list here never alters a table already present in an
 * existing database file.
 */
package cyroto.mobile.semillas;

import java.util.HashMap;
import java.util.Map;

public class DBCreation {
		
	/**
	 * Reassigned to a new HashMap on each getDeclarations call; it is null until the first call,
	 * and callers holding an earlier map keep that older instance.
	 */
	public Map<String,String> declarations;
	
	/**
	 * Several names here (casos, fincas, dictamenes, cultivo, variedad, for example) have no key
	 * in the map from getDeclarations, while map keys such as cultivos, variedades, productores
	 * and both resumen tables are absent from this array. tablas occurs twice, so a loop over the
	 * array visits it twice.
	 */
	public String[] tables = {"casos_local","rel_status_caso_local","casos","fincas",
    		"origen_semillas",
			"dictamenes","semilla_producir","seleccion_terreno","seleccion_terreno_ciclo",
			"inspeccion_siembra","inspeccion_datos_siembra","inspeccion_datos_tecnicos",
			"rel_datos_tecnicos_quimicos","evaluacion_tecnica","detalles_evaluacion_tecnica",
			"estimacion_cosecha","detalles_estimacion_cosecha","inspeccion_cosecha",
			"inspeccion_cosecha_final","inspeccion_cosecha_local",
    		"epoca_ciclos","tipos_malezas","unidad_medidas","ciclos","unidad_medida",
    		"tipo_semillas","tipo_sembradora","modalidades_siembra","tamano_organos","tablas",
			"tipos_emergentes","estatus_casos","temporadas","tipo_siembra","limpieza_equipos",
    		"cultivo","variedad","categorias","fertilizantes","insecticidas","herbicidas",
    		"nematicidas","fungicidas","tablas","descartes","descartes_local"};
	
	/**
	 * Besides building the object, construction overwrites the static Constants.table1 with
	 * "casos" every time; code reading that field before any instance exists sees whatever it held
	 * before.
	 */
	public DBCreation()
	{
		Constants.table1 = "casos";
	}
		
	/**
	 * Each call builds a new map, so a caller may add or remove entries without affecting later
	 * calls. Each key equals the table name inside its statement, and each value begins with a
	 * space before CREATE.
	 */
	public Map<String,String> getDeclarations()
	{
		// Replacing the field here rather than clearing it means maps returned by earlier calls
		// are left untouched.
		declarations = new HashMap<>();
		// Links to inspeccion_siembra through inspeccion_siembra_id, and
		// rel_datos_tecnicos_quimicos points back through inspeccion_datos_tecnico_id; no FOREIGN
		// KEY clause is declared, so SQLite does not enforce either link. created and modified get
		// SQLite's UTC text 'YYYY-MM-DD HH:MM:SS' only when an insert omits them; an UPDATE does
		// not refresh modified.
		declarations.put("inspeccion_datos_tecnicos", " CREATE TABLE IF NOT EXISTS "+"inspeccion_datos_tecnicos(id   INTEGER PRIMARY KEY AUTOINCREMENT  ,  inspeccion_siembra_id  INT ,  fecha  TEXT ,  caso_id INT,equipo_limpio  INT ,  area  REAL ,  imei  TEXT ,  fecha_hora TEXT,latitud REAL,longitud REAL,accuracy  REAL,distancia_qr  REAL ,  fecha_hora_sat  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  observacion  TEXT ,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP) ");
		// tabla_id together with quimico_id identifies the chemical, since fertilizers,
		// insecticides, herbicides, nematicides and fungicides each sit in their own catalog table
		// with overlapping id values possible.
		declarations.put("rel_datos_tecnicos_quimicos", " CREATE TABLE IF NOT EXISTS "+"rel_datos_tecnicos_quimicos(id   INTEGER PRIMARY KEY AUTOINCREMENT  ,  inspeccion_datos_tecnico_id  INT ,  caso_id INT,tabla_id  INT ,  quimico_id  INT ,  unidad_medida_id  INT ,  dosis  REAL ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP) ");		
		// Same columns as inspeccion_cosecha_final plus ultima_visita, which only this table has.
		declarations.put("inspeccion_cosecha", " CREATE TABLE IF NOT EXISTS "+"inspeccion_cosecha(id  INTEGER PRIMARY KEY AUTOINCREMENT  ,  caso_id INT ,  fecha TEXT ,  imei TEXT ,  latitud REAL,longitud REAL,accuracy  REAL,fecha_hora TEXT,distancia_qr  REAL ,  fecha_hora_sat  TEXT ,  area_programada  REAL ,  area_ejecutada  REAL ,  area_descartada  REAL ,  quintales_cosechados  REAL ,  quintales_descartados  REAL ,  quintales_reales  REAL ,  humedad_semilla  REAL ,  status  INT ,  ultima_visita  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  observacion  TEXT ,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP) ");
		// The local variant drops imei, latitud, longitud, accuracy, fecha_hora, distancia_qr and
		// fecha_hora_sat, and its modified column is TEXT with no default, so it stays NULL unless
		// the insert supplies it.
		declarations.put("inspeccion_cosecha_local", " CREATE TABLE IF NOT EXISTS "+"inspeccion_cosecha_local(id  INTEGER PRIMARY KEY AUTOINCREMENT  ,  caso_id INT ,  fecha TEXT ,  area_programada  REAL ,  area_ejecutada  REAL ,  area_descartada  REAL ,  quintales_cosechados  REAL ,  quintales_descartados  REAL ,  quintales_reales  REAL ,  humedad_semilla  REAL ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  observacion  TEXT ,  modified  TEXT  ) ");
		declarations.put("inspeccion_cosecha_final", " CREATE TABLE IF NOT EXISTS "+"inspeccion_cosecha_final(id  INTEGER PRIMARY KEY AUTOINCREMENT  ,  caso_id INT ,  fecha TEXT ,  imei TEXT ,  latitud REAL,longitud REAL,accuracy  REAL,fecha_hora TEXT,distancia_qr  REAL ,  fecha_hora_sat  TEXT ,  area_programada  REAL ,  area_ejecutada  REAL ,  area_descartada  REAL ,  quintales_cosechados  REAL ,  quintales_descartados  REAL ,  quintales_reales  REAL ,  humedad_semilla  REAL ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  observacion  TEXT ,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP ) ");
		// This table has no created or observacion column, so insertion time is recorded only
		// through the modified default.
		declarations.put("inspeccion_siembra", " CREATE TABLE IF NOT EXISTS "+"inspeccion_siembra(id   INTEGER PRIMARY KEY AUTOINCREMENT ,  caso_id  INT ,  fecha  TEXT ,  latitud REAL,longitud REAL,accuracy  REAL,imei  TEXT ,  distancia_qr  REAL ,  fecha_hora TEXT,fecha_hora_sat  TEXT ,  status  INT ,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP ) ");
		// Queries must use column names exactly as written here, including modalidad_siembraid;
		// like inspeccion_siembra this table has no created column.
		declarations.put("inspeccion_datos_siembra", " CREATE TABLE IF NOT EXISTS "+"inspeccion_datos_siembra(id  INTEGER PRIMARY KEY AUTOINCREMENT ,  fecha  TEXT ,  caso_id INT,inspeccion_siembra_id  INT ,  tipo_sembradora_id  INT ,  modalidad_siembraid  INT ,  area_manzana  REAL ,  distancia_plantas  REAL ,  distancia_surcos  REAL ,  densidad_poblacional  REAL ,  cantidad_semillas  REAL ,  relacion_h_m  REAL ,  fecha_inicio_siembra  TEXT ,  fecha_final_siembra  TEXT ,  fecha_tentativa_cosecha  TEXT ,  imei  TEXT ,  latitud REAL,longitud REAL,accuracy  REAL,distancia_qr  REAL ,  fecha_hora TEXT,fecha_hora_sat  TEXT ,  status  INT ,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP  ) ");
		
		
		// created is TEXT with no default in this table, unlike most others, so it is NULL unless
		// the insert sets it.
		declarations.put("seleccion_terreno", " CREATE TABLE IF NOT EXISTS "+"seleccion_terreno(id  INTEGER PRIMARY KEY AUTOINCREMENT,caso_id  int,fecha_siembra  TEXT,epoca_ciclo_id  INT,tipo_maleza_id  INT,estatus_seleccion  INT,longitud  REAL,latitud  REAL,accuracy  REAL,imei TEXT,fecha TEXT,fecha_hora TEXT,fecha_hora_sat TEXT,distancia_qr REAL,status int,created TEXT,observacion TEXT,modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		// Rows hang off seleccion_terreno through seleccion_terreno_id; created again has no
		// default, while modified does.
		declarations.put("seleccion_terreno_ciclo", " CREATE TABLE IF NOT EXISTS "+"seleccion_terreno_ciclo(id  INTEGER PRIMARY KEY AUTOINCREMENT,seleccion_terreno_id  INT ,  ciclo_id  INT ,  cultivo_id  INT ,  variedad_id  INT ,  categoria_id  INT ,  ano_produccion  INT ,  epoca_ciclo_id  INT ,  imei  TEXT ,  fecha  TEXT ,  fecha_hora  TEXT ,  status  INT,  created  TEXT,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		

		// Catalog tables declare id as plain INT without PRIMARY KEY, so SQLite accepts repeated
		// or NULL ids and never generates one; each row still has its hidden rowid. The inserting
		// code must supply the id values.
		declarations.put("cultivos", " CREATE TABLE IF NOT EXISTS "+"cultivos(id  INT ,  name  TEXT ,  nombre_cientifico  TEXT ,  status  INT ,  tipo_siembra_id  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		declarations.put("tablas", " CREATE TABLE IF NOT EXISTS "+"tablas(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		declarations.put("tipo_sembradora", " CREATE TABLE IF NOT EXISTS "+"tipo_sembradora(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		declarations.put("fertilizantes", " CREATE TABLE IF NOT EXISTS "+"fertilizantes(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		declarations.put("insecticidas", " CREATE TABLE IF NOT EXISTS "+"insecticidas(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		declarations.put("herbicidas", " CREATE TABLE IF NOT EXISTS "+"herbicidas(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		declarations.put("nematicidas", " CREATE TABLE IF NOT EXISTS "+"nematicidas(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		declarations.put("fungicidas", " CREATE TABLE IF NOT EXISTS "+"fungicidas(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		declarations.put("unidad_medidas", " CREATE TABLE IF NOT EXISTS "+"unidad_medidas(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		declarations.put("limpieza_equipos", " CREATE TABLE IF NOT EXISTS "+"limpieza_equipos(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		
		declarations.put("variedades", " CREATE TABLE IF NOT EXISTS "+"variedades(id  INT ,  name  TEXT ,  clave  TEXT ,  cultivo_id  INT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		// categorias is put again further down; that later put replaces this value in the map, so
		// only the later statement is returned.
		declarations.put("categorias", " CREATE TABLE IF NOT EXISTS "+"categorias(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
		declarations.put("ciclos", " CREATE TABLE IF NOT EXISTS "+"ciclos(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		declarations.put("epoca_ciclos", " CREATE TABLE IF NOT EXISTS "+"epoca_ciclos(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		declarations.put("tipos_malezas", " CREATE TABLE IF NOT EXISTS "+"tipos_malezas(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		declarations.put("tipo_semillas", " CREATE TABLE IF NOT EXISTS "+"tipo_semillas(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		// Replaces the earlier categorias entry under the same key; the two statements differ only
		// in trailing whitespace.
		declarations.put("categorias", " CREATE TABLE IF NOT EXISTS "+"categorias(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		declarations.put("tamano_organos", " CREATE TABLE IF NOT EXISTS "+"tamano_organos(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		declarations.put("modalidades_siembra", " CREATE TABLE IF NOT EXISTS "+"modalidades_siembra(id  INT ,  name  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		
		// No primary key or id column: caso_id is not unique, so inserting the same case twice
		// stores two rows. Both estatus_caso_id and its text estatus_caso are kept, so the two can
		// be read without joining another table.
		declarations.put("casos_local", " CREATE TABLE IF NOT EXISTS "+"casos_local(caso_id INT,"
				+ "parcel_id INT,field_id INT,field_name TEXT,parcel TEXT,codigo_caso TEXT,fecha_apertura TEXT,productor TEXT,"
				+ "latitud REAL,longitud REAL,field_code INT,superficie REAL,estatus_caso_id INT,estatus_caso TEXT,"
				+ "tipo_siembra_id INT,modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP,status INT)");
		
		// caso_id as INTEGER PRIMARY KEY aliases the rowid, so there is at most one row per case;
		// a plain INSERT with an existing caso_id fails with a constraint error, while INSERT OR
		// REPLACE overwrites the row.
		declarations.put("rel_status_caso_local", " CREATE TABLE IF NOT EXISTS "+"rel_status_caso_local(caso_id  INTEGER PRIMARY KEY,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		// Keeps both productor_origen_id and productor_origen_name, so the producer's name is
		// stored with the row instead of being looked up through productores.
		declarations.put("origen_semillas", " CREATE TABLE IF NOT EXISTS "+"origen_semillas(id INTEGER PRIMARY KEY AUTOINCREMENT,cultivo_id  INT ,  variedad_id  INT ,  categoria_id  INT ,  productor_origen_id  INT ,  productor_origen_name  TEXT ,  lote  TEXT ,  ano_produccion  INT ,  caso_id  INT ,  fecha_analisis  TEXT ,  germinacion  REAL ,  pureza_fisica  REAL ,  numero_etiqueta  TEXT ,  imei  TEXT ,  fecha  TEXT ,  fecha_hora  TEXT ,  fecha_hora_sat  TEXT ,  latitud  REAL ,  longitud  REAL ,  accuracy  REAL ,  distancia_qr  REAL ,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP,  status INT)");
		// Declared types steer SQLite affinity only: produccion_estimada is INT, so a whole-valued
		// real such as 40.0 is stored as 40, whereas a value like 40.5 stays real.
		declarations.put("semilla_producir", " CREATE TABLE IF NOT EXISTS "+"semilla_producir(id INTEGER PRIMARY KEY AUTOINCREMENT,categoria_id  INT ,  ano  INT ,  caso_id  INT ,  tipo_semilla_id  INT ,  superficie  REAL ,  fecha_aprox_siembra  TEXT ,  produccion_estimada  INT ,  latitud  REAL ,  longitud  REAL ,  accuracy  REAL ,  distancia_qr  REAL ,  imei  TEXT ,  fecha  TEXT ,  fecha_hora  TEXT ,  fecha_hora_sat  TEXT ,  status  INT ,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		
		
		// Summary row of a harvest estimate; detalles_estimacion_cosecha and
		// resumen_estacion_cosecha point to it through estimacion_cosecha_id. tamano_organo_id is
		// declared REAL even though it names an id.
		declarations.put("estimacion_cosecha", " CREATE TABLE IF NOT EXISTS "+"estimacion_cosecha(id INTEGER PRIMARY KEY AUTOINCREMENT,caso_id  INT ,  fecha  TEXT ,  imei  TEXT ,  fecha_hora  TEXT ,  tipo_siembra_id  INT ,  prom_plantas  REAL ,  prom_altura  REAL ,  prom_altura_insercion  REAL ,  prom_p_productivas  REAL ,  prom_p_improductivas  REAL ,  prom_acamadas  REAL ,  prom_nudos  REAL ,  prom_ramas  REAL ,  prom_or_frutales  REAL ,  prom_or_frutales_sanos  REAL ,  prom_or_frutales_danados  REAL ,  prom_organos_semilla  REAL ,  tamano_organo_id  REAL ,  plantas_ha  REAL ,  area_cosechar  REAL ,  area_descartada  REAL ,  latitud  REAL ,  longitud  REAL ,  accuracy  REAL ,  distancia_qr  REAL ,  fecha_hora_sat  TEXT ,  status  INT ,  observacion  TEXT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		// Each point reading carries secuencial plus both estimacion_cosecha_id and
		// resumen_estacion_cosecha_id, so detail rows can be grouped either under the whole
		// estimate or under one station summary.
		declarations.put("detalles_estimacion_cosecha", " CREATE TABLE IF NOT EXISTS "+"detalles_estimacion_cosecha(id INTEGER PRIMARY KEY AUTOINCREMENT,caso_id  INT ,  estimacion_cosecha_id  INT ,  resumen_estacion_cosecha_id  INT ,  secuencial  INT ,  latitud  REAL ,  longitud  REAL ,  accuracy  REAL ,  imei  TEXT ,  fecha TEXT ,  fecha_hora  TEXT ,  altura_planta  REAL ,  altura_insercion  REAL ,  num_nudos  INT ,  num_ramas  INT ,  num_of_sanos  INT ,  num_of_danados  INT ,  num_of_totales  INT ,  num_of_semilla  REAL ,  distancia_qr  REAL ,  fecha_hora_sat  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP) ");
		// Present in the map but not in the tables array, so code that walks getTables alone never
		// creates it.
		declarations.put("resumen_estacion_cosecha", " CREATE TABLE IF NOT EXISTS "+"resumen_estacion_cosecha(id INTEGER PRIMARY KEY AUTOINCREMENT,caso_id  INT ,  estimacion_cosecha_id  INT ,  num_plantas  INT ,  prom_altura  REAL ,  prom_altura_insercion  REAL ,  num_plantas_productivas  REAL ,  num_plantas_improductivas  REAL ,  num_plantas_acamadas  REAL ,  prom_ramas  REAL ,  prom_nudos  REAL ,  prom_or_frutales  REAL ,  prom_or_frutales_sanos  REAL ,  prom_or_frutales_danados  REAL ,  prom_organos_semilla  REAL ,  latitud  REAL ,  longitud  REAL ,  accuracy  REAL ,  distancia_qr  REAL ,  imei  TEXT ,  fecha  TEXT ,  fecha_hora  TEXT ,  fecha_hora_sat  TEXT,  created  TEXT,  secuencial INT,  status INT,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
	
		
		// Top of a three-level structure: resumen_estacion refers to it by evaluacion_tecnica_id,
		// and detalles_evaluacion_tecnica refers to both it and resumen_estacion.
		declarations.put("evaluacion_tecnica", " CREATE TABLE IF NOT EXISTS "+"evaluacion_tecnica(id  INTEGER PRIMARY KEY AUTOINCREMENT,  caso_id  INT ,  tecnico_id  INT ,  imei  TEXT ,  fecha  TEXT ,  fecha_hora  TEXT ,  fecha_hora_sat  TEXT,  tipo_siembra_id  INT ,  prom_plantas  REAL ,  prom_altura  REAL ,  prom_nudos  REAL ,  prom_hojas  REAL ,  prom_ramas  REAL ,  prom_atipicas  REAL ,  prom_enfermas  REAL ,  prom_arvenses  REAL ,  prom_hembras_lp  REAL ,  prom_hembras_er  REAL ,  prom_machos_lp  REAL ,  prom_polinizadas  REAL ,  plantas_ha  REAL ,  area_descartada  REAL ,  latitud  REAL ,  longitud  REAL ,  accuracy  REAL ,  distancia_qr  REAL ,  status  INT ,  observacion  TEXT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP) ");		
		// Column names such as prom_hembras_LP differ in case from prom_hembras_lp in
		// evaluacion_tecnica; SQLite identifiers are case-insensitive, so either spelling matches
		// in a query.
		declarations.put("resumen_estacion", " CREATE TABLE IF NOT EXISTS "+"resumen_estacion(id  INTEGER PRIMARY KEY AUTOINCREMENT,  evaluacion_tecnica_id  INT ,  caso_id  INT ,  secuencial  INT ,  num_plantas  REAL ,  prom_altura  REAL ,  prom_nudos  REAL ,  prom_hojas  REAL ,  prom_ramas  REAL ,  prom_atipicas  REAL ,  prom_enfermas  REAL ,  prom_arvenses  REAL ,  prom_hembras_LP  REAL ,  prom_hembras_ER  REAL ,  prom_machos_LP  REAL ,  prom_polinizadas  REAL ,  latitud  REAL ,  longitud  REAL ,  accuracy  REAL ,  distancia_qr  REAL ,  imei  TEXT ,  fecha  TEXT ,  fecha_hora  TEXT ,  fecha_hora_sat  TEXT,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP) ");
		// Detail rows store resumen_estacion_id and evaluacion_tecnica_id together with
		// secuencial, so each reading can be tied to its station and its evaluation.
		declarations.put("detalles_evaluacion_tecnica", " CREATE TABLE IF NOT EXISTS "+"detalles_evaluacion_tecnica(id  INTEGER PRIMARY KEY AUTOINCREMENT,  caso_id  INT ,  evaluacion_tecnica_id  INT ,  resumen_estacion_id  INT ,  secuencial  INT ,  latitud  REAL ,  longitud  REAL ,  accuracy  REAL ,  tecnico_id  INT ,  imei  TEXT ,  num_plantas  REAL ,  altura  REAL ,  nudos  REAL ,  hojas  REAL ,  ramas  REAL ,  distancia_qr  REAL ,  fecha  TEXT ,  fecha_hora  TEXT ,  fecha_hora_sat  TEXT,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP)  ");
		
		// Not listed in the tables array; as with the other catalogs, id is plain INT with no key,
		// so repeated ids are accepted.
		declarations.put("productores", " CREATE TABLE IF NOT EXISTS "+"productores(id  INT ,  name  TEXT ,  nombre  TEXT ,  apellido_paterno  TEXT ,  apellido_materno  TEXT ,  numero_documento  TEXT ,  tipo_identificacion  INT ,  telefono  TEXT ,  celular  TEXT ,  correo  TEXT ,  nivel2  INT ,  tipo_productor_id  INT ,  clasificacion_productor_id  INT ,  num_registro  TEXT ,  status  INT ,  created  TEXT DEFAULT CURRENT_TIMESTAMP,  modified  TIMESTAMP DEFAULT CURRENT_TIMESTAMP) ");
		
		// modified is TEXT with no default here, so it stays NULL unless the insert sets it, and
		// cultivar is TEXT, unlike in descartes_local.
		declarations.put("descartes", " CREATE TABLE IF NOT EXISTS "+"descartes(id  INTEGER PRIMARY KEY AUTOINCREMENT  ,  "
				+ "caso_id INT ,  "
				+ "fecha TEXT ,  "
				+ "imei TEXT ,  "
				+ "latitud REAL,"
				+ "longitud REAL,"
				+ "accuracy  REAL,"
				+ "fecha_hora TEXT,"
				+ "distancia_qr  REAL ,"
				+ "  fecha_hora_sat  TEXT ,  "
				+ "ciclo_id INT,"
				+ "epoca_ciclo_id INT,"
				+ "categoria_id INT,"
				+ "field_id INT,"
				
				+ "field_name TEXT,"
				+ "parcel_id INT,"
				+ "parcel_name TEXT,"
				+ "cultivo_id INT,"
				+ "cultivar TEXT,"
				+ "sup_total REAL,"
				+ "sup_descarte REAL,"
				+ "  status  INT ,"
				+ "  created  TEXT DEFAULT CURRENT_TIMESTAMP,"
				+ "  observacion  TEXT ,  "
				+ "modified  TEXT  ) ");
		
		// The local variant has no location, device, timing, sup_descarte, observacion or modified
		// columns. cultivar is declared INT, so under SQLite affinity numeric-looking text is
		// stored as an integer and other text is kept as text.
		declarations.put("descartes_local", " CREATE TABLE IF NOT EXISTS "+"descartes_local(id  INTEGER PRIMARY KEY AUTOINCREMENT  ,  "
				+ "caso_id INT ,  "				
				+ "ciclo_id INT,"
				+ "epoca_ciclo_id INT,"
				+ "categoria_id INT,"
				+ "field_id INT,"
				+ "field_name TEXT,"
				+ "parcel_id INT,"
				+ "parcel_name TEXT,"
				+ "cultivo_id INT,"
				+ "cultivar INT,"
				+ "sup_total REAL,"
				+ "status  INT ,"
				+ "  created TEXT DEFAULT CURRENT_TIMESTAMP )");
		// Returns the same map the field now refers to, so changes the caller makes are visible
		// through declarations until the next call replaces it.
		return declarations;
	}
	
	/**
	 * Returns the field array itself, not a copy: writing into the returned array changes what
	 * every later call and any other holder of it sees.
	 */
	public String[] getTables()
	{
		return tables;
	}
	
	
}
