/*
 * Holds one competition's details as a serializable object, with its location as longitude and
 * latitude strings and its documents in a list of AmliCompetitionDocument objects.
 */
package se.torreno.liveresultsorienteering.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Object that holds competition data and its documents
 */
public class AmliCompetitionData implements Serializable {

    public String eventorId;
    public String name;
    public String organizer;
    public String competitionDate;
    public String webUrl;
    public String longitude;
    public String latitude;

    public List<AmliCompetitionDocument> documents;



}
