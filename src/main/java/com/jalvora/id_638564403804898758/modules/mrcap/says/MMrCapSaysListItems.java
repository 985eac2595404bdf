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
	
	// Newest items first
	@Override
	public int compareTo(MMrCapSaysListItems another) {
		Date created = this.getCreated();
		return created == null ? 0 : another.getCreated().compareTo(created);
	}
	
}
