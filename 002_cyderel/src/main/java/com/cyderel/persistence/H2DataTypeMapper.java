package com.cyderel.persistence;

import com.cyderel.persistence.H2DataType.H2Type;
import com.cyderel.persistence.PersistenceModel.DataType;
import com.cyderel.persistence.PersistenceModel.DataType.Type;

import java.sql.SQLException;
import java.util.Objects;

/**
 * Maps model types to H2 types: CHARS to VARCHAR, INTEGER to BIGINT (epoch millis), OBJECT to JSON,
 * DECIMAL to DECIMAL and BOOL to BOOLEAN; and H2 types back to model types.
 */
public class H2DataTypeMapper implements StoreDataTypeMapper<H2Type, H2DataType> {

	@Override
	public H2Type map(Type persistenceDatatype) {
		Objects.requireNonNull(persistenceDatatype, "datatype is null");
		switch (persistenceDatatype) {
			case CHARS:
				return H2Type.VARCHAR;
			case INTEGER:
				return H2Type.BIGINT;
			case OBJECT:
				return H2Type.JSON;
			case DECIMAL:
				return H2Type.DECIMAL;
			case BOOL:
				return H2Type.BOOLEAN;
			default:
				throw new IllegalArgumentException("Unsupported datatype:" + persistenceDatatype);
		}
	}

	@Override
	public H2DataType map(DataType persistenceDatatype) {
		Objects.requireNonNull(persistenceDatatype, "datatype is null");
		return new H2DataType(map(persistenceDatatype.type()));
	}

	/**
	 * size is the column size H2 reports: the length for VARCHAR, the precision for DECIMAL.
	 */
	@Override
	public DataType map(H2Type storeDatatype, Integer size) throws SQLException {
		Objects.requireNonNull(storeDatatype, "datatype is null");
		switch (storeDatatype) {
			case VARCHAR:
				return new PersistenceModel.Chars(size);
			case BIGINT:
				return new PersistenceModel.Integer();
			case JSON:
				return new PersistenceModel.Object();
			case DECIMAL:
				return new PersistenceModel.Decimal(size, 0);
			case BOOLEAN:
				return new PersistenceModel.Bool();
			default:
				throw new SQLException("Unsupported store datatype:" + storeDatatype);
		}
	}

}
