package com.Zalvolio.Classes;

import android.graphics.Bitmap;

/**
 * This is a simple Phone Contact / POJO class that is used throughout the application.  
 */
public class PhoneContact {
	public String Name;
	public String Phone;
	/**
	 * ID is held as a String, and Picture keeps whatever Bitmap is passed, including null.
	 */
	public String ID;
	public Bitmap Picture;

	/**
	 * Constructor
	 * @param name
	 * @param number
	 * @param ContactID
	 * @param photo
	 */
	public PhoneContact(String name, String number, String ContactID, Bitmap photo) {
		Name = name;
		Phone = number;
		ID = ContactID;
		Picture = photo;
	}
}
