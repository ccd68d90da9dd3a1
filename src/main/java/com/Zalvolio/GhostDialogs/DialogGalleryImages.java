/*
 * Declares an empty public class with no fields or methods.
 */
package com.Zalvolio.GhostDialogs;

public class DialogGalleryImages{
}
