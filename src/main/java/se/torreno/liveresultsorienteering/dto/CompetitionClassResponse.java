package se.torreno.liveresultsorienteering.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Object to hold the classes of a competition
 */
public class CompetitionClassResponse implements Serializable {

    public String status;
    public String hash;

    public List<CompetitionClass> classes;
}
