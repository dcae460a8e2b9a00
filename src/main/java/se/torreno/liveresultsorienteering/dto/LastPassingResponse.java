package se.torreno.liveresultsorienteering.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Object to hold the latest passings
 */
public class LastPassingResponse implements Serializable {

    public String status;
    public String hash;

    public List<Passing> passings;
}
