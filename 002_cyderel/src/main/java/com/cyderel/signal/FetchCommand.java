package com.cyderel.signal;

import lombok.Data;

/**
 * The query a signal runs on its datasource.
 */
@Data
public class FetchCommand {

    private String command;
}
