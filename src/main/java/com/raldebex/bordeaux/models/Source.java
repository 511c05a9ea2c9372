package com.raldebex.bordeaux.models;

/**
 * A news site found in the articles, which the user can switch on or off.
 */
public class Source {
	private String site;
	private String image;

	/**
	 * Both values are kept as given, null included.
	 */
	public Source(String site, String image) {
		this.site = site;
		this.image = image;
	}

	public String getSite() {
		return site;
	}
}
