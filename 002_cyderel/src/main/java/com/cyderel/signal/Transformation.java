package com.cyderel.signal;

import lombok.Data;

/**
 * The script applied to a signal's fetched data.
 */
@Data
public class Transformation {

    private String script;
}
