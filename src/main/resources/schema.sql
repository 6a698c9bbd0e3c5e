CREATE TABLE IF NOT EXISTS system_parameters (
    name  VARCHAR(255) PRIMARY KEY,
    value VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS async_api_results (
    pool_id  VARCHAR(255) NOT NULL,
    app_name VARCHAR(255) NOT NULL,
    result   TEXT,
    PRIMARY KEY (pool_id, app_name)
);
