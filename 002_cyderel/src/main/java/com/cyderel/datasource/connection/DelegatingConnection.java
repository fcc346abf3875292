package com.cyderel.datasource.connection;

import com.cyderel.common.lang.ObjectPool;
import com.cyderel.common.lang.Pair;
import com.cyderel.common.lang.PoolableObject;
import com.cyderel.common.lang.QueryResultExtractor;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.common.util.ToStringBuilder;
import com.cyderel.common.util.ToStringProperty;
import com.cyderel.common.util.UUIDGenerator;
import com.cyderel.datasource.layout.ClickhouseMetadataExtractor;
import com.cyderel.datasource.layout.DB2MetadataExtractor;
import com.cyderel.datasource.layout.DatabaseLayout;
import com.cyderel.datasource.layout.ElasticSearchMetadataExtractor;
import com.cyderel.datasource.layout.MariaDBMetadataExtractor;
import com.cyderel.datasource.layout.MetadataExtractor;
import com.cyderel.datasource.layout.MySQLMetadataExtractor;
import com.cyderel.datasource.layout.OracleMetadataExtractor;
import com.cyderel.datasource.layout.OrientMetadataExtractor;
import com.cyderel.datasource.layout.PostgreSQLMetadataExtractor;
import com.cyderel.datasource.layout.SnowflakeMetadataExtractor;
import com.cyderel.datasource.layout.VerticaMetadataExtractor;
import com.cyderel.entity.CreateTimeAware;
import com.cyderel.entity.RestSource;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.query.DatasourceProperties;

import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the connection object managed internally by datasource. It delegates to the underlying
 * {@link DatasourceConnection} and either returns itself to its pool or closes the physical connection on close.
 */
public class DelegatingConnection<C extends DatasourceConnection> extends IdleStateAware 
		implements AutoCloseable, CreateTimeAware, PoolableObject {
	private static final Logger LOGGER		=	LoggerFactory.getLogger(DelegatingConnection.class);
	@ToStringProperty
	private String connectionId;
	private C connection;
	protected Datasource datasource;
	/**
	 * Holds only attributes that were applied successfully, keyed by attribute name.
	 */
	private Map<String, Attribute<?>> props;
	private long ctime;
	/**
	 * A null pool makes close() close the physical connection. A non-null pool makes close()
	 * return this object to that pool.
	 */
	private ObjectPool<PoolableObject> pool;
	
	public DelegatingConnection(C connection, Datasource datasource) {
		this(connection, datasource, null); }
	
	public DelegatingConnection(C connection, Datasource datasource, ObjectPool<PoolableObject> pool) {
		Objects.requireNonNull(connection, "connection is null");
		Objects.requireNonNull(datasource, "datasource is null");
		// Each wrapper gets its own generated id, separate from the physical connection.
		this.connectionId 	=	UUIDGenerator.uuid();
		this.connection		=	connection;
		this.datasource		=	datasource;
		this.props			=	new HashMap<>();
		this.ctime			=	DateTimeUtil.epochMillsNow();
		this.pool			=	pool;}
	
	/**
	 * Returns metadata of the current connection.
	 * 
	 * @throws SQLException 
	 */
	public DatabaseMetaData getMetadata() throws SQLException {
		// Only getMetadata calls updateLastUsedOn. The query and update methods here do not.
		updateLastUsedOn();
		return connection.getMetaData(); }
	
	public MetadataExtractor getMetadataExtractor() {
		// A product without a case here throws IllegalArgumentException, so supporting a new
		// product needs an entry.
		switch (datasource.getProduct()) {
			case MYSQL		: return new MySQLMetadataExtractor(this);
			case POSTGRESQL	: return new PostgreSQLMetadataExtractor(this);
			case MARIADB	: return new MariaDBMetadataExtractor(this);
			case ORIENT		: return new OrientMetadataExtractor(this);
			case ELASTICSEARCH: return new ElasticSearchMetadataExtractor(this);
			case DB2	: return new DB2MetadataExtractor(this);
			case CLICKHOUSE: return new ClickhouseMetadataExtractor(this);
			case SNOWFLAKE	: return new SnowflakeMetadataExtractor(this);
			case VERTICA	: return new VerticaMetadataExtractor(this);
			case ORACLE		: return new OracleMetadataExtractor(this);
			default 		: throw new IllegalArgumentException("The database system is not supported");
		}
	}
	
	/**
	 * Executes a simple update query against the datasource
	 * @param sql
	 * @throws SQLException
	 */
	public int executeUpdate(String sql) throws SQLException {
		// Each call uses its own statement, closed on exit. Errors are logged and rethrown
		// unchanged.
		try (Statement stmnt = connection.createStatement()) {
			return stmnt.executeUpdate(sql);
		} catch(SQLException e) {
			LOGGER.error("failed to execute update:{}",e.getMessage());
			throw e;
		}

	}
	
	/**
	 * Executes a simple SQL query
	 * <p>
	 * 1) Be wary of concurrency of execution very much, as this method is not guaranteed to provide concurrency and therefore, may result
	 * in overwrite and overlap of resources.
	 * </p>
	 * 
	 * @param sql
	 * @param resultExtractor
	 * @throws SQLException 
	 */
	public <T> T execute(String sql, QueryResultExtractor<T> resultExtractor) throws SQLException {
		// The ResultSet is closed as soon as extract returns. The extractor must copy out what it
		// needs and must not return rs itself.
		try (Statement stmnt = connection.createStatement();
			 ResultSet rs = stmnt.executeQuery(sql)) {
			return resultExtractor.extract(rs); }
		
		catch (SQLException e) {
			LOGGER.error("Exception caught while executing query:{}", sql);
			throw e;}}
	
	public <T> T execute(String query, List<RestSource.Param> params, Map<String, Object> values, QueryResultExtractor<T> extractor) throws SQLException {
		try(PreparedStatement stmt = connection.prepareStatement(query)) {
				if (!CollectionUtil.isNullOrEmpty(params)) {
					   // JDBC positions are 1-based, so params[i-1] binds position i. Values are
					   // looked up by parameter name, and a missing name binds the param's defaultValue.
					   for (int i = 1;i <= params.size(); i++) {
						   Object value = values.get(params.get(i - 1).getName());
						   setValue(stmt, params.get(i - 1), i, value != null ? value : params.get(i - 1).getDefaultValue());}}
					
				return extractor.extract(stmt.executeQuery());
		} catch (ParseException | SQLException e) {
			LOGGER.error("Exception caught while executing sql:{},  and values:{}", query, values);
			throw new SQLException(e);}}
		
	private void setValue(PreparedStatement stmt, RestSource.Param param, int position, Object value) throws SQLException, ParseException {
		switch(param.getType()) {
			case STRING		: stmt.setString(position, value != null ? value.toString() : null); break;
			case DECIMAL	: 
				// Integer is widened to Double because of the Double cast below. Any other
				// non-Double value fails that cast.
				if (value instanceof Integer) value = ((Integer) value).doubleValue();
				stmt.setDouble(position, (Double) value);
				break;
			// The value must be an Integer for this unboxing cast to succeed.
			case INT		: stmt.setInt(position, (int) value); break;
			case DATE		: stmt.setDate(position, new Date(convertToTime(value, param.getFormat()))); break;
			case TIMESTAMP	:stmt.setTimestamp(position, new Timestamp(convertToTime(value, param.getFormat()))); break;
			default			: throw new IllegalArgumentException("Unsupported parameter type");}}
	
	private long convertToTime(Object value, String format) throws ParseException {
		// A new formatter is built on every call because SimpleDateFormat is not thread-safe. The
		// value must be a String in the given pattern and is parsed in the JVM default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.parse((String) value).getTime();}
	
	/**
	 * Applies a given {@link Attribute} to the underlying connection. Unsupported attributes are ignored
	 * and reported as failure.
	 * 
	 * @param attr
	 */
	public <T> boolean applyAttribute(Attribute<T> attr) throws SQLException {
		Objects.requireNonNull(attr, "Attribute is null");
		// Only DEFAULT_SCHEMA is handled. Anything else is logged and reported as false.
		if (StringUtil.safeEquals(attr.getName(), ConnectionAttributes.DEFAULT_SCHEMA))
			return setDefaultSchema(attr);
		
		LOGGER.warn("Unsupported attribute:{}", attr);
		return false;}
	
	/**
	 * Sets the default schema of this connection. Following operations are required to perform this operation<br>
	 * 1) Schema must exist in {@link DatabaseLayout} of this current datasource.<br>
	 * 2) Using {@link DatasourceProperties}, we need to do a SQL command specific to this system; otherwise<br>
	 * denote the operation as failure.
	 * 
	 * @param attr
	 */
	private <T> boolean setDefaultSchema(Attribute<T> attr) throws SQLException {
		DatabaseLayout layout = getMetadataExtractor().getDatabaseLayout(true);
		// The schema must already appear in the layout, matched by the value's toString().
		if (layout.hasSchemas() && layout.getSchema(attr.getVal().toString()) != null) {
			String defSchemaCmd = datasource.specifics()
											.getInstruction(DatasourceProperties.InstructionType.SET_DEFAULT_SCHEMA, attr.getVal().toString());
			if (defSchemaCmd != null) {
				// Success means executeUpdate reported 0. Any other count is treated as failure.
				boolean status = (executeUpdate(defSchemaCmd) == 0);
				if (status) {
					// Recorded only after success, so getAttribute reflects what was actually
					// applied.
					props.put(attr.getName(), attr);
					return true;
					
				} else {
					LOGGER.error("Failed to set default schema with command:{}", defSchemaCmd);
					return false; }
			
			} else {
				LOGGER.error("Default schema command is blank"); 
				return false;}
			
		} else {
			LOGGER.info("Schema {} is not found in layout", attr.getVal());
			return false;
		}
	}
	
	public Attribute<?> getAttribute(String key) {
		return props.get(key); }
	
	/**
	 * Returns the data source id with which this connection is associated with
	 */
	public String getDatasourceId() {
		return datasource.getId(); }
	
	public long createTime() {
		return ctime; }
	
	@Override
	public void close() throws Exception {
		LOGGER.debug("Closing connection: {}", this);
		// Pooled connections go back to the pool instead of being closed. A physical close then
		// happens only through destroy().
		if (isPooled())
			pool.returnToPool(this);
		else
			connection.close(); }
	
	/**
	 * Runs the product's VALIDATE_CONNECTION instruction. Statement.execute returns true only when
	 * it yields a ResultSet, and any SQLException counts as invalid.
	 */
	public boolean isValid() {
		String inst = datasource.getProduct()
				  				.getProps()
				  				.getInstruction(DatasourceProperties.InstructionType.VALIDATE_CONNECTION);
		try (Statement stmnt = connection.createStatement()) {
			return stmnt.execute(inst);
			
		} catch (SQLException e) {
			return false; }}
	
	public boolean isPooled() {
		return this.pool != null; }
	
	/**
	 * Protected so CancellableConnection can create statements that stay open after this call
	 * returns.
	 */
	protected Statement createStatement() throws SQLException {
		return connection.createStatement();}
	
	public void attachPool(ObjectPool<? extends PoolableObject> pool) {
		// Unchecked cast, so the given pool must accept this object as a PoolableObject.
		this.pool = (ObjectPool<PoolableObject>) pool; }
	
	public void destroy() {
		// Errors from the physical close are ignored.
		try { 
			connection.close();
		} catch (SQLException e) {}
	}
	
	@Override
	public String toString() {
		return ToStringBuilder.build("Connection", this, CollectionUtil.list(Pair.of("Datasource", datasource.getId()),
																			 Pair.of("System", datasource.getProduct().name())));}
		
	//-----------------------------------------------------------------------------
	// bunch of getters and setters
	//-----------------------------------------------------------------------------
	public String getConnectionId() { return connectionId; }
	@Override
	public long getCtime() { return this.ctime;}
	public void setPool(ObjectPool<PoolableObject> pool) { this.pool = pool; }
}
