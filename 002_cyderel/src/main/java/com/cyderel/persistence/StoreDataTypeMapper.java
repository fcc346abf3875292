package com.cyderel.persistence;

import com.cyderel.persistence.H2DataType.H2Type;
import com.cyderel.persistence.PersistenceModel.DataType;
import com.cyderel.persistence.PersistenceModel.DataType.Type;

import java.sql.SQLException;

/**
 * 
 * Responsible for mapping persistence model dataType to specific store data.
 * 
 * @see DataType
 */
public interface StoreDataTypeMapper<TYPE_NAME, STORE_DATA_TYPE> {

	public TYPE_NAME map(Type persistenceDatatype);

	public STORE_DATA_TYPE map(DataType persistenceDatatype);

	/**
	 * @throws SQLException
	 *             maps a store type and size back to a persistence model dataType
	 */
	public DataType map(H2Type storeDatatype, Integer size) throws SQLException;

}
