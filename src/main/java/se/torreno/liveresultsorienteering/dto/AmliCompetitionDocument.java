/*
 * Holds one competition document, carrying the same eventorId field as AmliCompetitionData.
 */
package se.torreno.liveresultsorienteering.dto;

import java.io.Serializable;

public class AmliCompetitionDocument implements Serializable {

    public String documentId;
    public String eventorId;
    public String name;
    public String url;
}
