/*
 * Keeps two lookup maps of configured services, by id and by content domain, built from the
 * services.json config file when the object is first used and rebuilt each time that file reports
 * an update. Each parse builds fresh maps and then replaces the old ones, so readers get a full
 * map or, before any successful parse, an empty one.
 */
package flipboard.service

import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import io.reactivex.rxjava3.functions.Consumer
import core.json.JsonSerializer
import java.util.LinkedHashMap

object ServiceRegistry {
    // Services by id
    private var serviceMapById: Map<String, ConfigService>? = null
    // Services by content domain URL
    private var serviceMapByDomain: Map<String, ConfigService>? = null

    @JvmStatic
    val servicesById: Map<String, ConfigService>
        get() = serviceMapById ?: emptyMap()

    @JvmStatic
    val servicesByDomain: Map<String, ConfigService>
        get() = serviceMapByDomain ?: emptyMap()

    init {
        val localServices = FlipboardManager.instance.getConfigFile("services.json")
        parseServices(localServices)

        // Parse again whenever the file is updated
        localServices.updates().doOnNext(ServicesLoadedListener).subscribe()
    }

    private fun parseServices(configFile: ConfigFile) {
        val bytes = configFile.readBytes()
        // If the file has no bytes or the JSON does not parse, the previous maps stay in place.
        if (bytes != null) {
            val services = JsonSerializer.fromJson<ConfigServices>(bytes, ConfigServices::class.java)
            if (services != null) {
                // Insertion-ordered maps keep the file's order; a repeated id or domain keeps the
                // last service listed, so two services naming one domain map it to the second.
                val serviceMap = LinkedHashMap<String, ConfigService>()
                val domainMap = LinkedHashMap<String, ConfigService>()

                items@ for (service in services.services) {
                    // The googleplus and facebook services are skipped
                    val id = service.id
                    when (id) {
                        "googleplus", "facebook" -> continue@items
                    }

                    // Every kept service is flagged as coming from the server.
                    service.fromServer = true
                    serviceMap[service.id] = service
                    if (service.contentDomainURLs != null) {
                        for (domain in service.contentDomainURLs!!) {
                            domainMap[domain] = service
                        }
                    }
                }

                serviceMapById = serviceMap
                serviceMapByDomain = domainMap
            }
        }
    }

    private object ServicesLoadedListener : Consumer<ConfigFile> {
        override fun accept(configFile: ConfigFile) {
            parseServices(configFile)
        }
    }
}
