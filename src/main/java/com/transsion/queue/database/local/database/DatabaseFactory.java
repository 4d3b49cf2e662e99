/*
 * Hands out one engine per database file name, first normalising the config and then caching each
 * engine in a concurrent map. The synchronized double check keeps two threads from building two
 * engines for the same name. Later calls with that name get the cached engine, reopened if it was
 * closed, and their other settings are ignored.
 */
package com.transsion.queue.database.local.database;

import com.transsion.pay.json.StringUtils;

import java.util.concurrent.ConcurrentHashMap;

public class DatabaseFactory {
    private static ConcurrentHashMap<String, DatabaseEngine> instances = new ConcurrentHashMap<>();

    public static DatabaseEngine open(DatabaseConfig config) {
        if (config.getVersion() < 0) {
            config.setVersion(DatabaseConfig.defaultVersion);
        }
        if (StringUtils.isEmpty(config.getName())) {
            config.setName(DatabaseConfig.defaultName);
        }
        if (StringUtils.isEmpty(config.getDir())) {
            config.setDir(DatabaseConfig.defaultDir);
        }
        if (!instances.containsKey(config.getName())) {
            synchronized (DatabaseFactory.class) {
                if (!instances.containsKey(config.getName())) {
                    DatabaseEngine engine = new DatabaseEngine(config);
                    instances.put(config.getName(), engine);
                }
            }
        }
        if (!instances.get(config.getName()).isOpen()) {
            instances.get(config.getName()).reopen();
        }
        return instances.get(config.getName());
    }
}
