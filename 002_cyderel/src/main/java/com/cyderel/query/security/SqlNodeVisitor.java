package com.cyderel.query.security;

import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;

/**
 * Sql node visitor which accepts and process query 
 * sql nodes
 * 
 * 
 * @param <R> Type of node result
 * @param <NODE> Type of input sql node
 */
public interface SqlNodeVisitor<R, NODE extends SqlNode> {
	
	public static final String STAR = "*";
	
	R visit(NODE node) throws SQLVisitorException;
    
    R visit(NODE node, SQLScope scope) throws SQLVisitorException;
    
    R visit(NODE node, SQLScope scope, VisitorContext context) throws SQLVisitorException;
	
	/**
	 * Holds context data as how the visitor reached to the node 
	 * to visit from parent (assuming this is not the root node)
	 * 
	 */
	public class VisitorContext {
		
		/**
		 * Parent and ordinal record how the node was reached. Left and right are optional
		 * neighbours and may be null.
		 */
		private SqlNode parent;
		private int ordinal;
		private SqlNode left;
		private SqlNode right;
		
		public VisitorContext(SqlNode parent, int ordinal, SqlNode left, SqlNode right) {
			this.parent = parent;
			this.ordinal = ordinal;
			this.left = left;
			this.right = right;
		}
		
		public boolean hasLeft() {
			return left != null;
		}
		
		public boolean hasRight() {
			return right != null;
		}
		
		/**
		 * Returns null when there is no parent.
		 */
		public SqlKind parentNodeType() {
			return hasParent() ? parent.getKind() : null;
		}
		
		public boolean hasParent() {
			return parent != null;
		}
		
		/**
		 * Only the context from rootNodeContext qualifies, with a null parent and ordinal 1.
		 * Contexts built in SelectQueryVisitor use ordinal 0, so they never count as root.
		 */
		public boolean isRootNodeContext() {
			return parent == null && ordinal == 1;
		}
		
		public static VisitorContext rootNodeContext() {
			return new VisitorContext(null, 1, null, null);
		}

		public SqlNode getParent() {
			return parent;
		}

		public int getOrdinal() {
			return ordinal;
		}

		public SqlNode getLeft() {
			return left;
		}

		public SqlNode getRight() {
			return right;
		} 
	}

}
