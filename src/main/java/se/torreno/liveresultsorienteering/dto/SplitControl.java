package se.torreno.liveresultsorienteering.dto;

import java.io.Serializable;

/**
 * Object to hold split control information
 */
public class SplitControl implements Serializable {
    /**
     * The code names the keys used in CompetitionResult.splits.
     */
    public int code;
    public String name;
}
