/*
 * Walks a parsed SELECT tree and collects the tables and columns it reads into a References
 * result. Each visit handles the FROM clause first, which registers table symbols in the given
 * scope, and then resolves SELECT-list and WHERE identifiers against that scope, so FROM must run
 * before the other clauses. Sub queries are visited in a child DelegatingScope built on the
 * current one. A FROM sub query is then registered in the parent scope as a table under the $DRVD
 * schema. The public three-argument visit strips every table and column reference in that schema
 * from the result before returning it.
 */
package com.cyderel.query.security;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.datasource.layout.DatabaseLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.calcite.sql.JoinConditionType;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOrderBy;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectQueryVisitor implements SqlNodeVisitor<References, SqlNode> {
    
	private static final Logger LOGGER = LoggerFactory.getLogger(SelectQueryVisitor.class);
    
	/**
	 * Called once for each root visit, to build the outermost scope; that scope's layout lists
	 * each table's columns for star expansion.
	 */
	private final Supplier<DatabaseLayout> layoutSupplier;
	/**
	 * Schema given to a table written without one, as in FROM sales; it is not checked, so it may
	 * be null.
	 */
	private final String defSchema;
	
    public SelectQueryVisitor(Supplier<DatabaseLayout> layoutSupplier, final String defSchema) {
    	Objects.requireNonNull(layoutSupplier, "layoutSupplier is null");
    	this.layoutSupplier = layoutSupplier;
    	this.defSchema = defSchema;
    }

    @Override
    public References visit(SqlNode node) throws SQLVisitorException {
		// A root visit gets a fresh scope, so table symbols from an earlier query do not carry
		// into this one.
		return visit(node, new DelegatingScope(this.layoutSupplier.get(), defSchema));
	}
    
    @Override
	public References visit(SqlNode node, SQLScope scope) throws SQLVisitorException {
		// With no context given, the node is treated as the root: parent null, ordinal 1.
		return visit(node, scope, VisitorContext.rootNodeContext());
	}

    @Override
    public References visit(SqlNode node, SQLScope scope, VisitorContext context) throws SQLVisitorException {
    	
    	References refs = this.visit0(node, scope, context);
    	
    	// *SPECIFIC* if there is a derived tables, then we may have derived 
    	// reference try to remove all such on ongoing way.
    	// also there could be table refs and col refs
    	// to derived table in outer scope e.g. from sales as w (sales refers to fact_sales)
    	// where  w.columns in ('A','B'). Since fact_sales in this case is never mapped
    	// (because from is not select) lest cleanout all such references
    	// 
    	if(!CollectionUtil.isNullOrEmpty(refs.getTableRefs())) {
    		// The references are gathered first and removed afterwards, because removing from the
    		// set while iterating it would throw ConcurrentModificationException.
    		List<TableReference> derivedTableRefs = new ArrayList<>();
        	for(TableReference ref: refs.getTableRefs()) {
        		// $DRVD is the schema processAsClauseForTable gives to a table produced by a FROM
        		// sub query rather than one mapped to a real schema.
        		if(StringUtil.safeEquals(ref.schema(), "$DRVD")) {
        			derivedTableRefs.add(ref);
        		}
        	}
        	refs.getTableRefs().removeAll(derivedTableRefs);
    	}
    	
    	if(!CollectionUtil.isNullOrEmpty(refs.getColumnRefs())) {
    		List<ColumnReference> derivedColumnRefs = new ArrayList<>();
    		for(ColumnReference cr: refs.getColumnRefs()) {
    			// A column is dropped when its owning table is derived, e.g. w.x from (select ...)
    			// as w; the sub query's own columns were already gathered by its inner visit.
    			if(StringUtil.safeEquals(cr.tableRef().schema(), "$DRVD")) {
    				derivedColumnRefs.add(cr);
    			}
    		}
    		refs.getColumnRefs().removeAll(derivedColumnRefs);
    	}
    	
    	return refs;
    	
    }
    
    /**
     * Handles a plain SELECT or an ORDER BY that wraps one; the ORDER BY list itself is not read.
     * FROM fills the scope before the SELECT and WHERE identifiers are resolved through it.
     */
    protected References visit0(SqlNode sqlNode, SQLScope scope, VisitorContext context) throws SQLVisitorException {
    	
    	/*
    	 * NOTE:. Solely for implementation of extracting 
    	 * table and column references of select clause, we 
    	 * have no intention to formally visit the select or from or where 
    	 */
    	SqlSelect node = (sqlNode.getKind() == SqlKind.SELECT ? (SqlSelect) sqlNode : 
    					(sqlNode.getKind() == SqlKind.ORDER_BY ? (SqlSelect) ((SqlOrderBy) sqlNode).query : null));
    			
        LOGGER.trace("Processing fromClause Node: {} with and context: {}",node, context);
        
        // extract table symbols and/or sub queries from FROM clause
        References refs = processFromClause(node.getFrom(), scope);
        
        LOGGER.trace("Processing selectClause Node: {} with and context: {}",node, context);
        
        // extract column references from SELECT clause
        refs.merge(processSelectClause(node.getSelectList(), scope));
        
        // process WHERE clause if available
        if (node.getWhere() != null) {
        	LOGGER.trace("Processing whereClause Node: {} with and context: {}",node, context);
            // The caller's context is passed on, so sub queries inside WHERE receive the same
            // context.
            refs.merge(processWhereClause(node.getWhere(), scope, context));
        }
        
        return refs;
    }

    /**
     * Returns the tables this FROM item reads. Identifier and aliased items are also added to the
     * scope so later clauses can resolve against them. A null node fails at once with
     * NullPointerException.
     */
    public References processFromClause(SqlNode node, SQLScope scope) throws SQLVisitorException {
    	
    	Objects.requireNonNull(node, "node for FROM clause is null");
        
        References refs = new References();
        
        switch (node.getKind()) 
        {
	        case IDENTIFIER:
	            TableSymbol ts = resolveTableIdentifier((SqlIdentifier) node, null);
	            refs.addTableReference(resolveTableIdentifier((SqlIdentifier) node, null));
	            // The table is registered in the scope, whose table symbols drive star expansion
	            // and later column resolution.
	            scope.addTableSymbol(ts);
	            break;
	        case AS:
	        	// try for a table, if a table, else try sub query
	        	refs.merge(processAsClauseForTable((SqlBasicCall) node, scope));
	            break;
	        case SELECT: 
	            // here we do not give the same scope, 
	        	// derived tables in case of FROM clause are derived table expression 
	        	// as per semantics of Planner.
	            refs.merge(visit((SqlSelect) node, new DelegatingScope(scope)));
	            break;
	        case JOIN:
	        	// A join may nest further joins, which recurse back through processFromClause.
	        	refs.merge(processFromClauseJoins(node, scope));
	        	break;
	        default:
	        	LOGGER.error("Unexpected node type: {}",node.getKind().name());
	        	// Any other FROM kind fails the visit instead of being skipped.
	        	throw new SQLVisitorException("Unexpected sql node of type:" + node.getKind().name());
        }
        return refs;
    }
    
    /**
     * Both sides are processed in the same scope, left first, so an ON condition can resolve
     * columns of either side.
     */
    private References processFromClauseJoins(SqlNode node, SQLScope scope) throws SQLVisitorException {
    	
    	References refs = new References();
    	SqlJoin joinNode = (SqlJoin) node;
    	SqlNode left = joinNode.getLeft();
    	SqlNode right = joinNode.getRight();
    	
    	refs.merge(processFromClause(left, scope));
    	refs.merge(processFromClause(right, scope));
    	
    	// USING and NATURAL joins add no column references here; only an ON condition is walked,
    	// with no visitor context.
    	if (joinNode.getConditionType() == JoinConditionType.ON) {
    		refs.merge(processWhereCondition(joinNode.getCondition(), scope, null));
        }
    	
    	return refs;
    }
    

    /**
     * Each select item is dispatched by kind: plain or qualified columns, aliased expressions,
     * functions and CASE add references, literals add none, null entries are skipped, and any
     * other kind fails the visit.
     */
    public References processSelectClause(SqlNodeList nodeList, SQLScope scope) throws SQLVisitorException {
    	
    	Objects.requireNonNull(nodeList, "select clause nodelist is null");
    	
        References refs = new References();
        
        for (SqlNode node : nodeList.getList()) {
        	if(node == null)
        		continue;
            switch (node.getKind()) 
            {
	            case IDENTIFIER:
	                refs.merge(processIdentifier(node, scope));
	                break;
	            case AS:
	            	refs.merge(processAsClauseForColumn((SqlBasicCall) node, scope));
	                break;
	            case LITERAL:
	                break;
	            case OTHER_FUNCTION:
	            	refs.merge(processFunctions(node, scope));
	            	break;
	            case CASE:
	            	refs.merge(processCase(node, scope));
	            	break;
	            default:
	                throw new SQLVisitorException("Node of type: is not expected" + node.getKind().name());
            }
        }
        return refs;
    }

	/**
	 * Reads operand 1 of the CASE call as its list of WHEN conditions and takes the first operand
	 * of each as a column, e.g. CASE WHEN status = 'A' THEN ... yields status. Each WHEN must be a
	 * call whose first operand is a column identifier; THEN and ELSE values are not read.
	 */
	private References processCase(SqlNode node, SQLScope scope) throws SQLVisitorException {
		References refs = new References();
		 
		SqlNodeList cases = (SqlNodeList)((SqlCall) node).getOperandList().get(1);
		
		for(SqlNode caseNode: cases)
		{
			refs.addColumnReference(resolveColumnReference((SqlIdentifier) ((SqlBasicCall)caseNode).getOperandList().get(0), scope));
		}
        return refs;
	}
    
	/**
	 * resolve any type of the column identifier 
	 * 
	 * @param node
	 * @param scope
	 * @throws SQLVisitorException
	 */
	private ColumnSymbol resolveColumnReference(SqlIdentifier node, SQLScope scope)
			throws SQLVisitorException {
		ColumnReference cr = resolveColumnIdentifier(node, scope);
		if (cr != null) {
		   return new ColumnSymbol(cr.name(), null, cr.tableRef());	
		}else {
			LOGGER.trace("Could not resolve column identifier:{}, please consider providing schema in query",node);
			throw new SQLVisitorException("Could not resolve column identifier: " + node + ", please consider providing schema in query");
		}
	}

	/**
	 * Every operand must be an identifier. A star operand, as in COUNT(*), is skipped, and each
	 * other operand resolves like a select-list column.
	 */
	private References processFunctions(SqlNode node, SQLScope scope) throws SQLVisitorException {
		References refs = new References();
		
		for(SqlNode columnNode: ((SqlCall) node).getOperandList())
		{
			if(((SqlIdentifier)columnNode).isStar())
			{
				continue;
			}
			refs.merge(processIdentifier(columnNode, scope));
		}
        return refs;
	}

	/**
	 * A plain or qualified column resolves to one reference. A star expands to every layout column
	 * of the tables in scope, narrowed to one table when the star is qualified.
	 */
	private References processIdentifier(SqlNode node, SQLScope scope) throws SQLVisitorException {
		
		References refs = new References();
		SqlIdentifier selectParam = (SqlIdentifier) node;
        if (selectParam.isStar()) {
            List<ColumnReference> cRefs = resolveAllColumnIdentifier(scope);
            // For o.*, names is [o, *], so names.get(0) gives o; STAR is resolved against o, and
            // only columns whose table equals that reference's table are kept. If it resolves to
            // null, every column is removed and the visit fails below.
            if (selectParam.names.size() > 1) {
                // A qualified star, as in o.*, keeps only the columns of the table it names.
                ColumnReference qualified = scope.resolveColumnName(STAR, selectParam.names.get(selectParam.names.size() - 2));
                cRefs.removeIf(c -> qualified == null || !c.tableRef().equals(qualified.tableRef()));
            }
            // An empty expansion fails the visit; it comes from having no tables in scope, tables
            // with no layout columns, or an unknown qualifier.
            if (cRefs.isEmpty()) {
            	LOGGER.trace("Could not resolve column identifier:{}",node);
				throw new SQLVisitorException("Could not resolve column identifier: " + node + ", please consider providing schema in query");
            } else {
                for (ColumnReference cref : cRefs) {
                	refs.addColumnReference(new ColumnSymbol(cref.name(), null, cref.tableRef()));
                }
            }
        } else {
        	refs.addColumnReference(resolveColumnReference(selectParam, scope));
        }
		return refs;
	}

	private List<ColumnReference> resolveAllColumnIdentifier(SQLScope scope)  {
    	
		List<ColumnReference> columnRefs = new ArrayList<>();
        // Requires a DelegatingScope. Columns come from every table symbol in scope, so a join
        // gives the columns of all its tables. Tables with no layout columns are skipped.
        for (TableSymbol tSymbol : ((DelegatingScope) scope).tableSymbols) {
            String schema = tSymbol.schema();
            String table = tSymbol.name();
            // The lookup uses each symbol's name and schema, so a derived table contributes only
            // what the layout returns for that name and the $DRVD schema.
            Set<String> columns = scope.getLayout().getTableColumns(table, schema);
            if (columns == null || columns.isEmpty()) {
                continue;
            }
            for (String column : columns) {
            	// References are built from the name and schema alone, so the table's alias is not
            	// carried into them.
            	columnRefs.add(new ColumnReference(column, new TableReference(table, schema)));
            }
        }
        return columnRefs;
    }

    /**
     * A simple name, e.g. orders, gets the default schema. A compound one, e.g. sales.orders,
     * takes names[0] as the schema and names[1] as the table, and any further parts are ignored.
     */
    private TableSymbol resolveTableIdentifier(SqlIdentifier node, String alias) {
        return node.isSimple() ? new TableSymbol(node.getSimple(), this.defSchema, alias)
        		: new TableSymbol(node.names.get(1), node.names.get(0), alias);
    }

    private ColumnReference resolveColumnIdentifier(SqlIdentifier node, SQLScope scope) {
    	/*
    	 * column takes the formats column, table.column or schema.table.column
    	 */
    	
        if (node.isSimple()) {
             return scope.resolveColumnName(node.getSimple());  // column
        } else if (node.names.size() == 2) { // table.column
        	String table = node.names.get(0);
        	String column = node.names.get(1);
			// The scope resolves the qualifier as a table name or alias, e.g. o.id with FROM
			// orders o.
			return scope.resolveColumnName(column, table);
        		
        } else if (node.names.size() == 3) { // schema.table.column
        	String schema = node.names.get(0); // scehma
        	String table = node.names.get(1); // table 
        	String column = node.names.get(2); // column
        	// A three-part name is built directly without asking the scope, so it yields a
        	// reference even when that table is not in FROM.
        	return new ColumnReference(column, new TableReference(table, schema));
        }
      // Any other number of parts yields null, which both callers turn into a visit failure.
      return null;
    }

    /**
     * For name AS alias, the table symbol keeps the alias: sales AS w gives table sales with alias
     * w, added to both the result and the scope. For a sub query, the inner references are
     * collected in a child scope and the alias is registered here as a derived table in schema
     * $DRVD, so outer columns such as w.x resolve to it and are stripped later.
     */
    private References processAsClauseForTable(SqlBasicCall asCall, SQLScope scope) throws SQLVisitorException {
        
    	if (asCall.getOperandList().size() != 2) {
        	LOGGER.error("Unexpected operands: expected {} found {}",2,asCall.getOperandList().size());
        	throw new SQLVisitorException("Failed to process AS operator for table");
        }
        References refs = new References();

        SqlNode op1 = asCall.operand(0);
        SqlNode op2 = asCall.operand(1);
        if (op1.getKind() == SqlKind.IDENTIFIER) {
            // The alias operand must be a simple identifier.
            TableSymbol ts = resolveTableIdentifier((SqlIdentifier) op1, ((SqlIdentifier) op2).getSimple());
            refs.addTableReference(ts);
            scope.addTableSymbol(ts);
        } else if (op1.getKind() == SqlKind.SELECT) { // MIGHT BE DERIVED TABLE !
        	refs.merge(visit((SqlSelect)op1, new DelegatingScope(scope)));
        	scope.addTableSymbol(new TableSymbol(op2.toString(), "$DRVD", null, true));
        	scope.setDerivedTable();
        } 
        else {
        	// Any other operand kind is still visited as a SELECT, here with a context that names
        	// the AS call as parent and the alias as the right node.
        	refs.merge(visit((SqlSelect)op1, new DelegatingScope(scope), new VisitorContext(asCall, 0, null, op2)));
        	scope.addTableSymbol(new TableSymbol(op2.toString(), "$DRVD", null, true));
        	scope.setDerivedTable();
        }
        return refs;
    }
    
    /**
     * The alias is kept only for a plain column: price AS p becomes a symbol for price with alias
     * p. Every other branch records the underlying columns without it.
     */
    private References processAsClauseForColumn(SqlBasicCall asCall, SQLScope scope) throws SQLVisitorException {
    	
    	
        if (asCall.getOperandList().size() != 2) {
        	LOGGER.error("Unexpected operands: expected {} found {}",2,asCall.getOperandList().size());
        	throw new SQLVisitorException("Failed to process AS operator for column");
        }

        References refs = new References();

        SqlNode op1 = asCall.operand(0);
        SqlNode op2 = asCall.operand(1);
        
        
        switch(op1.getKind()) {
        	case IDENTIFIER: // column
        		ColumnReference cr = resolveColumnIdentifier((SqlIdentifier) op1, scope);
        		if (cr != null) {
	                refs.addColumnReference(new ColumnSymbol(cr.name(), ((SqlIdentifier) op2).getSimple(), cr.tableRef()));
        		}else {
	    			LOGGER.trace("Could not resolve column {}",asCall);
	    			throw new SQLVisitorException("Could not resolve column identifier: " + asCall);
        		}	
	            break;
        	
        	case OTHER_FUNCTION: // column as function
        		// The function's operands are re-run as a select list, so nested functions, CASE
        		// and literals follow the select rules; a star argument, as in COUNT(*), adds no
        		// columns, as in processFunctions.
        		SqlNode node = asCall.getOperandList().get(0);
        		List<SqlNode> sqlNodes = ((SqlBasicCall)node).getOperandList().stream()
        				.filter(n -> !(n instanceof SqlIdentifier && ((SqlIdentifier) n).isStar())).collect(Collectors.toList());
        		SqlNodeList list = new SqlNodeList(sqlNodes, SqlParserPos.ZERO);
        		refs.merge(processSelectClause(list, scope));
        		break;
        	
        	// Only the first operand of CAST is read, and it must be a column identifier; e.g.
        	// CAST(amount AS INT) AS a yields amount.
        	case CAST: // cast of a column
        		SqlNode sqlNode = ((SqlBasicCall)op1).getOperandList().get(0);
        		refs.addColumnReference(resolveColumnReference((SqlIdentifier) sqlNode, scope));
        		break;
        	case SELECT:
        		// A scalar subquery is visited in a child scope.
        		refs.merge(visit((SqlSelect)op1, new DelegatingScope(scope), new VisitorContext(asCall, 0, null, op2)));
        	break;
        	default:
        		// Anything else follows the select rules as it would without the alias: a literal or
        		// CASE passes, and a kind they do not list fails the visit.
        		refs.merge(processSelectClause(new SqlNodeList(List.of(op1), SqlParserPos.ZERO), scope));
        	break;
    	}
        	
        return refs;
    }

    /**
     * Walks the operands of the top-level WHERE call rather than the call itself, so the node must
     * be a call. For WHERE a = 1 the operands are a, which is resolved, and 1, which adds nothing.
     * For a = 1 AND b = 2 they are the two comparisons.
     */
    public References processWhereClause(SqlNode node, SQLScope scope, VisitorContext ctx) throws SQLVisitorException {
    	
    	Objects.requireNonNull(node, "node for WHERE clause is null");
    	
        References refs = new References();
        List<SqlNode> operands = ((SqlCall) node).getOperandList();
        for(SqlNode condition: operands) {
        	refs.merge(processWhereCondition(condition, scope, ctx));
        }
        return refs;
    }

	/**
	 * Recursively maps one condition node to the columns it reads. Each sub query found under
	 * SELECT, ORDER BY or EXISTS is visited in its own child scope.
	 */
	private References processWhereCondition(SqlNode condition, SQLScope scope, VisitorContext ctx)
			throws SQLVisitorException {
		
		References refs = new References();
		
		switch (condition.getKind()) 
		{
			case IDENTIFIER: // column name only !
				refs.addColumnReference(resolveColumnReference((SqlIdentifier) condition, scope));
				break;
			case SELECT:
				refs.merge(visit((SqlSelect) condition, new DelegatingScope(scope), ctx));
				break;
			case OR:
			case AND:
			case IN:
			case LIKE:
			case NOT_IN:
		    	// Logical and list operators recurse into every operand.
		    	for (SqlNode node : ((SqlBasicCall) condition).getOperandList()) {
		            	LOGGER.trace("processing sqlNode :{}",node);
		                refs.merge(processWhereCondition(node, scope, ctx));
		        }
		        break;
		        
		    case EQUALS:
		    case NOT_EQUALS:
		    case LESS_THAN:
		    case LESS_THAN_OR_EQUAL:
		    case GREATER_THAN:
		    case GREATER_THAN_OR_EQUAL: 
				// Only the identifier sides are recorded; a literal or expression side, e.g. the
				// 10 in qty > 10, adds nothing.
				SqlNode op1 =  ((SqlBasicCall) condition).getOperandList().get(0);
				SqlNode op2 =  ((SqlBasicCall) condition).getOperandList().get(1);
				if(op1.getKind() == SqlKind.IDENTIFIER) {
					refs.addColumnReference(resolveColumnReference((SqlIdentifier) op1, scope));
				}
				if(op2.getKind() == SqlKind.IDENTIFIER) {
					refs.addColumnReference(resolveColumnReference((SqlIdentifier) op2, scope));
				}
				break;
		    case OTHER_FUNCTION:
		    case BETWEEN:
		    	// Only the first operand is read: the column in x BETWEEN 1 AND 5, or the first
		    	// argument of a function. It must be a column identifier.
		    	SqlNode node =  ((SqlBasicCall) condition).getOperandList().get(0);
		    	refs.addColumnReference(resolveColumnReference((SqlIdentifier) node, scope));
		    	break;
		    // A row constructor, as in (a, b) IN (...), recurses into each element.
		    case ROW:
		    	for (SqlNode colNode : ((SqlBasicCall) condition).getOperandList()) {
	            	refs.merge(processWhereCondition(colNode, scope, ctx));
		    	}
		    	break;
		    case ORDER_BY: // sub query with ORDER BY
		    	refs.merge(visit((SqlSelect) ((SqlOrderBy)condition).query, new DelegatingScope(scope), ctx));
		    	break;
		    case LITERAL:
		    // Literals and nodes of kind OTHER contribute no columns.
		    case OTHER:
		    	break;
		    case EXISTS:
		    	// exists (sub query)
		    	SqlNode subQuery =  ((SqlBasicCall) condition).getOperandList().get(0);
			    refs.merge(visit((SqlSelect)subQuery, new DelegatingScope(scope), ctx));
			    break;

		    default:
		       // Any kind not listed above fails the visit.
		       throw new SQLVisitorException("Node kind not found" +condition.getKind().name());
		}
		return refs;
	}
}
