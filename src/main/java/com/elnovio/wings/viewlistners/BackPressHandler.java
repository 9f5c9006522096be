/*
 * Contract for something that may take a back press; true means it was consumed.
 */
package com.elnovio.wings.viewlistners;

public interface BackPressHandler {

	boolean handleBackPress();
}
