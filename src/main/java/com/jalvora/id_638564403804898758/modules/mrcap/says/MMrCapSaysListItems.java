package com.jalvora.id_638564403804898758.modules.mrcap.says;

import java.util.Date;

public class MMrCapSaysListItems implements Comparable<MMrCapSaysListItems> {

	String title;
	String imageURL;
	String html;
	Date createdAt;
	
	public String getTitle(){
		return title;
	}
	
	public String getImageURL(){
		return imageURL;
	}
	
	public String getHtml(){
		return html;
	}
	
	public Date getCreated(){
		return createdAt;
	}
	
	// Newest items first; an item without a date sorts last
	@Override
	public int compareTo(MMrCapSaysListItems another) {
		Date created = this.getCreated();
		Date other = another.getCreated();
		if (created == null || other == null) return created == other ? 0 : created == null ? 1 : -1;
		return other.compareTo(created);
	}
	
}
