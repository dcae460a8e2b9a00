/*
 * Declares a serializable type with no fields or methods.
 */
package se.torreno.liveresultsorienteering.dto;

import java.io.Serializable;

public class SplitControlResult implements Serializable {

}
