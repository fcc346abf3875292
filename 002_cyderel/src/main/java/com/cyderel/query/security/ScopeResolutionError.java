package com.cyderel.query.security;

/**
 * Models an scope resolution error, when there is an identifier 
 * used in query which cannot be resolved via scopes with any valid
 * references within scope chain.
 *
 */
public class ScopeResolutionError extends RuntimeException {

	
	private static final long serialVersionUID = 2490285569251693626L;
	
	private String symbol;
	private SQLSymbolType type;
	
	public ScopeResolutionError(String symbol, SQLSymbolType type) {
		this(symbol, type, null);
	}
	public ScopeResolutionError(String symbol, SQLSymbolType type, String msg) {
		super(msg);
		this.symbol = symbol;
		this.type = type;
	}

	@Override
	public String getMessage() {
		// Prefixes kind and symbol, so a table named orders with no message gives
		// "{TABLE,orders}:null". type must be non-null or this throws.
		return "{" + type.name() + "," + symbol + "}:" + super.getMessage();
	}

	public String getSymbol() {
		return symbol;
	}
	

	public SQLSymbolType getType() {
		return type;
	}

	
	
}
