/*
 * A ParcelableArrayList of InfoMessage items, adding no members of its own.
 */
package de.lanlerix.gcm;

import de.lanlerix.utilities.ParcelableArrayList;

public class ListOfMessages extends ParcelableArrayList<InfoMessage> {

}
