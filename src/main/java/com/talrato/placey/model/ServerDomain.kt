/*
 * Describes server endpoints for production and stage. Each has service addresses and CDN URLs
 * split by HTTP and HTTPS. toString serializes the whole tree to JSON with Gson.
 */
package com.talrato.placey.model

import com.google.gson.Gson

class ServerDomain {
    var production = ServerInfo()
    var stage = ServerInfo()

    override fun toString(): String = Gson().toJson(this)

    class ServerInfo {
        var service = Service()
        var cdn = Cdn()
    }

    class Service {
        /**
         * Every address field starts empty until it is filled.
         */
        var s0 = ""
        var s1 = ""
        var s2 = ""
        var s10 = ""
        var s50 = ""
    }

    class Cdn {
        var http = CdnUrl()
        var https = CdnUrl()
    }

    class CdnUrl {
        var video = ""
        var sticker = ""
        var user = ""
        var sys = ""
        var avatar = ""
    }
}
