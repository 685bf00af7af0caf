package com.selvirio.stratusphere.api.search.impl.om;

import com.selvirio.objectbase.AbstractObject;

/**
 * One match of a search: where it is shown (module, type, page), its hashed id and its name.
 */
public class SearchResult extends AbstractObject {

	private String module;
	private String type;
	/**
	 * The type with "s" appended, set by the search service.
	 */
	private String page;
	/**
	 * The hashed id, not the database id.
	 */
	private String id;
	private String name;

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
