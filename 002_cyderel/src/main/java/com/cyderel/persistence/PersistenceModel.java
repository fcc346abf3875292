package com.cyderel.persistence;

import java.util.List;

/**
 * 
 * A persistence model represents relation definitions on a store. It should contain all details needed to resolve a store.
 * 
 * @see RelationDefinition
 */
public interface PersistenceModel {

	public List<RelationDefinition> getAllRelationDefinitions();

	/**
	 * 
	 * Datatypes
	 * 
	 *
	 */
	public interface DataType {

		/**
		 * 
		 * Type of the datatype
		 *
		 */
		public enum Type {
			CHARS,
			INTEGER,
			OBJECT,
			DECIMAL,
			BOOL;
		}

		public Type type();
	}

	/**
	 * Carries only a length. DataTypeBuilder.chars rejects lengths of zero or less, but this
	 * constructor accepts any value.
	 */
	public class Chars implements DataType {

		private int length;

		public Chars(int length) {
			this.length = length;
		}

		@Override
		public Type type() {
			return DataType.Type.CHARS;
		}

		public int getLength() {
			return length;
		}

	}

	/**
	 * Inside PersistenceModel, unqualified Integer and Object refer to these nested types, not to
	 * java.lang.
	 */
	public class Integer implements DataType {

		@Override
		public Type type() {
			return DataType.Type.INTEGER;
		}

	}

	public class Object implements DataType {

		@Override
		public Type type() {
			return DataType.Type.OBJECT;
		}

	}

	public class Decimal implements DataType {

		private int precision;

		private int scale;

		public Decimal(int precision, int scale) {
			this.precision = precision;
			this.scale = scale;
		}

		@Override
		public Type type() {
			return DataType.Type.DECIMAL;
		}

		public int getPrecision() {
			return precision;
		}

		public int getScale() {
			return scale;
		}

	}

	public class Bool implements DataType {

		@Override
		public Type type() {
			return DataType.Type.BOOL;
		}

	}

	/**
	 * 
	 * An util class to create PersistenceModel.DataType with all validations
	 * 
	 * @see Type
	 */
	public class DataTypeBuilder {

		/**
		 * 
		 * Create a character type datatype
		 * 
		 * @param length
		 * @return
		 */
		public final static Chars chars(int length) {
			if (length <= 0) {
				throw new IllegalArgumentException("Invalid length for chars datatype");
			}
			return new Chars(length);
		}

		/**
		 * 
		 * Create a integer type datatype
		 * 
		 * @return
		 */
		public final static Integer integer() {
			return new Integer();
		}

		/**
		 * 
		 * Create a custom object type datatype
		 * 
		 * @return
		 */
		public final static Object object() {
			return new Object();
		}

		/**
		 * 
		 * Create a decimal type datatype
		 * 
		 * @see PersistenceModel.Decimal
		 * 
		 * @param scale
		 * @param precision
		 * @return
		 */
		public final static Decimal decimal(int scale, int precision) {
			// Arguments go to Decimal swapped: decimal(10, 2) builds precision 10 and scale 2. The
			// first argument must be positive and at least the second.
			if (scale <= 0 || scale < precision) {
				throw new IllegalArgumentException("Invalid combination of scale and precision:scale=" + scale + ", precision=" + precision);
			}
			return new Decimal(scale, precision);
		}

		/**
		 * 
		 * Create a boolean type datatype
		 * 
		 * @see PersistenceModel.Bool
		 * 
		 * @return
		 */
		public final static Bool bool() {
			return new Bool();
		}
	}
}
