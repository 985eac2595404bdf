package com.jalvora.id_638564403804898758.modules.mrcap.news;

import com.jalvora.id_638564403804898758.application.util.Util;

import java.util.Date;

public class MrCapNewsListItems implements Comparable<MrCapNewsListItems> {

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
	
	public Date getCreatedAt(){
		return createdAt;
	}
	
	/**
	 * Sorts newest first by reversing the date order; an item without a date sorts last.
	 */
	@Override
	public int compareTo(MrCapNewsListItems another) {
		return Util.compareNewestFirst(this.getCreatedAt(), another.getCreatedAt());
	}
	
}
