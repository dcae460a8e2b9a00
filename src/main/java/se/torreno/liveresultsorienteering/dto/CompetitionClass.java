package se.torreno.liveresultsorienteering.dto;

import java.io.Serializable;

/**
 * Object to hold competition class information
 */
public class CompetitionClass implements Serializable {
    /**
     * The name is used as the key when requesting class results.
     */
    public String className;
}
