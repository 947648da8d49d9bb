/*
 * Subclasses BBApp without adding or overriding anything, so all behaviour is inherited unchanged.
 */
package com.fenvato;

import com.peldaro.android.social.fenvato.BBApp;

public class BBPackageApp extends BBApp
{
	//Nothinf here
}
