package com.cyderel.signal;

import lombok.Data;

/**
 * The condition that stops a signal's processing.
 */
@Data
public class Stopcock {

    private String condition;
}
