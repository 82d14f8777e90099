package com.lanlaza.app.assetstore.tinno.china;

public class ApiConfig {

    public static final int SCOPE = 2;

    public static final String API_SERVER_TEST = "https://test-api.assetstore.example";

    public static final String API_SERVER_DEV = "https://dev-api.assetstore.example";

    public static final String DEBUG_EDITION = "TEST";
    public static final String PRODUCTION_EDITION = "1.0";
    /**
     * EDITION is fixed to the production value; DEBUG_EDITION is the other choice.
     */
    public static final String EDITION = PRODUCTION_EDITION;


    public static final String MARKET_ID = "TINNO";

    /**
     * Selects which backend the store talks to; it is set to the production server, as EDITION is,
     * and API_SERVER_TEST is the alternative.
     */
    public static final String API_SERVER_URL = ApiConfig.API_SERVER_PRODUCTION;

    // Production Server
    public static final String API_SERVER_PRODUCTION = "https://api-cn.assetstore.example";

}
