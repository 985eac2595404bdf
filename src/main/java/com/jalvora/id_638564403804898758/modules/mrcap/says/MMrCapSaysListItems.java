/*
 * Holds one offer's title, image URL, HTML body and date. MMRCapSays fills the package-private
 * fields and sorts a list of these by date.
 */
package com.jalvora.id_638564403804898758.modules.mrcap.says;

import com.jalvora.id_638564403804898758.application.util.Util;

import java.util.Date;

public class MMrCapSaysListItems implements Comparable<MMrCapSaysListItems> {

	String title;
	String imageURL;
	String html;
	/**
	 * MMRCapSays replaces a missing date with the epoch, so it is not null after parsing there.
	 */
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
		return Util.compareNewestFirst(this.getCreated(), another.getCreated());
	}
	
}
