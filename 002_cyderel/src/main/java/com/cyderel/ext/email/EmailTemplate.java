package com.cyderel.ext.email;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum EmailTemplate {

	DOMAIN_SIGNUP,

	ACCOUNT_ACTIVATION,

	/**
	 * Tags are substituted by position. Templates with no tags get an empty list and are sent
	 * unchanged.
	 */
	PASSWORD_RESET("$user", "$link"), // Reset password

	USER_INVITE;

	private List<String> placeHolderList;

	/*
	* Passing the list of placeholder tags varargs pls always call this with tags in the order of appearance
	* */
	EmailTemplate(String... arg){
		placeHolderList = Arrays.stream(arg).collect(Collectors.toCollection(ArrayList::new));
	}

	public List<String> getPlaceHolderList() {
		return placeHolderList;
	}
}
