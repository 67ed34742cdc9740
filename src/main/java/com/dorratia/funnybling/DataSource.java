package com.dorratia.funnybling;

/**
 * The clip list's data source. QuoteDetail only creates one.
 */
public class DataSource {
}
