/*
 * Keeps the capabilities a language server announced, grouped by registration method name: the
 * static ones from initialization and those registered or unregistered later. init stores the
 * static ServerCapabilities and scans both the top-level object and its workspace section with
 * every known ServerRequest, turning each option found into a RegistrationEntry. register and
 * unregister change the same multimap at runtime and then notify the listeners added for that
 * method. get wraps the current entries of one method in a Registrations object. A companion
 * string table supplies the text used in log messages, assertions, JSON keys and reflective getter
 * names.
 */
package dev.ide.lsp.capabilities

import com.google.common.collect.ListMultimap
import com.google.common.collect.MultimapBuilder
import com.google.common.collect.Multimaps
import com.google.common.collect.SetMultimap
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import dev.j_a.ide.lsp.api.json.LanguageServerGson
import dev.j_a.ide.lsp.api.serverCapabilities.Registrations
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesListener
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests

import dev.ide.lsp.tracking.lsp4j.FileSelector

import org.eclipse.lsp4j.DocumentFilter
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentRegistrationOptions
import org.eclipse.lsp4j.WorkspaceFoldersOptions
import org.eclipse.lsp4j.jsonrpc.messages.Either

class DefaultServerCapabilitiesStore : ServerCapabilitiesStore {
    /**
     * Set only by init and null before it is called; register does not touch it.
     */
    override var staticCapabilities: ServerCapabilities? = null
        private set

    /**
     * Counts only registrations, so after init a server whose static capabilities yielded no
     * options still reports empty.
     */
    override fun isEmpty(): Boolean = registrationsByMethod.isEmpty

    /**
     * Entries for one method keep insertion order, and an entry equal to one already stored (by
     * RegistrationEntry equality) is kept once; access to the multimap goes through the
     * synchronized wrapper.
     */
    private val registrationsByMethod: SetMultimap<String, RegistrationEntry> = Multimaps.synchronizedSetMultimap(MultimapBuilder.hashKeys().linkedHashSetValues().build())
    /**
     * Array-list values mean a listener added twice for a method is called twice for each change.
     */
    private val listenersByMethod: ListMultimap<String, ServerCapabilitiesListener> = MultimapBuilder.hashKeys().arrayListValues().build()

    /**
     * The workspace section goes through the same scan as the top level, so a request whose static
     * option sits in either object is found; no listener is notified here.
     */
    fun init(capabilities: ServerCapabilities) {
        staticCapabilities = capabilities
        registerStaticOptions(capabilities)
        registerStaticOptions(capabilities.workspace)
    }

    private fun registerStaticOptions(capabilities: Any?) {
        if (capabilities == null) return
        // getStaticServerCapabilities reads this request's value from the given object; a null
        // value means the server did not announce it, and the request is skipped.
        for (request in ServerRequests.allRegistered) {
            val serverOptionOrBool = request.getStaticServerCapabilities(capabilities)
            if (serverOptionOrBool == null) {
                continue
            }
            // A null result from convertStaticOptions adds no registration, but the
            // WorkspaceFoldersOptions check below still runs on that result.
            val options = request.convertStaticOptions(serverOptionOrBool)
            if (options != null) {
                // the id is read from the options themselves or from either side of an Either
                val either = serverOptionOrBool as? Either<*, *>
                // The id getter is tried on the raw value first, then on the left and right sides
                // of an Either, so wrapped options still yield an id; if none has such a String
                // getter, id stays null and addRegistration tries the options instead.
                val id = callStringGetter(serverOptionOrBool, decrypt(-23679, -2166))
                        ?: (either?.getLeft()?.let { callStringGetter(it, decrypt(-23679, -2166)) })
                        ?: (either?.getRight()?.let { callStringGetter(it, decrypt(-23679, -2166)) })
                // Only a raw value that is itself TextDocumentRegistrationOptions supplies a
                // selector; a value wrapped in an Either gets null, which addRegistration stores
                // as an empty list.
                if (serverOptionOrBool is  TextDocumentRegistrationOptions){
                    addRegistration(id, request.registrationMethod, options, serverOptionOrBool.documentSelector)
                } else{
                    addRegistration(id, request.registrationMethod, options, null)
                }
            }
            if (options is WorkspaceFoldersOptions) {
                // getLeft is null when the Either holds its right side, so a non-string
                // changeNotifications registers nothing here.
                val changeNotificationsId = options.changeNotifications?.getLeft() as String?
                if (changeNotificationsId != null) {
                    // Going through register means listeners for didChangeWorkspaceFolders are
                    // notified and its options come from register's null-input branch.
                    register(
                            changeNotificationsId,
                            ServerRequests.Workspace.didChangeWorkspaceFolders.registrationMethod,
                            null
                    )
                }
            }
        }
    }

    /**
     * Options come from one of three paths: a JsonObject parsed with Gson into dynamicOptionsType,
     * an object already of that type used as is, or null replaced by a new instance from the
     * no-argument constructor. A wrong-typed object or a failed constructor is logged, and the
     * registration is still stored with null options.
     */
    override fun register(id: String?, registrationMethod: String, dynamicOptionsOrJson: Any?) {
        // Checked only when JVM assertions are enabled; a null id is allowed, an empty one is not.
        assert(id == null || !id.isEmpty()) { decrypt(-23670, -7940) }
        assert(!registrationMethod.isEmpty()) { decrypt(-23670, -7940) }
        // A method that no known request uses is logged and dropped, so no listener hears of it.
        val request = ServerRequests.allRegistered.firstOrNull { it.registrationMethod == registrationMethod }
        if (request == null) {
            lspCoreLogger.warn(decrypt(-23676, 16486) + registrationMethod)
            return
        }

        var dynamicOptions: Any? = null
        if (dynamicOptionsOrJson is JsonObject) {
            dynamicOptions = parseDynamicOptions(request, dynamicOptionsOrJson)
        } else {
            if (dynamicOptionsOrJson != null) {
                val optionsType = request.dynamicOptionsType
                if (optionsType?.isInstance(dynamicOptionsOrJson) == true) {
                    dynamicOptions = dynamicOptionsOrJson
                } else {
                    lspCoreLogger.warn(decrypt(-23677, 778) + dynamicOptionsOrJson)
                }
            } else {
                try {
                    // If dynamicOptionsType is null, the safe calls leave the options null without
                    // throwing.
                    dynamicOptions = request.dynamicOptionsType?.getConstructor()?.newInstance()
                } catch (e: Exception) {
                    lspCoreLogger.warn(decrypt(-23671, 31611) + registrationMethod, e)
                }

            }
        }

        // When the checked member exists, the selector is parsed from the JSON, and a JSON null or
        // malformed value gives null. Otherwise only an options object implementing
        // TextDocumentRegistrationOptions supplies one.
        val documentSelector: List<DocumentFilter>? =
                if ((dynamicOptionsOrJson is JsonObject) && dynamicOptionsOrJson.has(decrypt(-23675, -16700))) {
                    dynamicOptionsOrJson.get(decrypt(-23678, 9647))?.let { parseDocumentSelector(it) }
                } else {
                    if (dynamicOptionsOrJson is TextDocumentRegistrationOptions) dynamicOptionsOrJson.documentSelector
                    else null
                }
        // The entry is stored even when options are null, so get still reports the method as
        // registered.
        addRegistration(id, registrationMethod, dynamicOptions, documentSelector)

        // Listeners run synchronously on the caller's thread, after the store is updated, in the
        // order they were added.
        for (l in listenersByMethod.get(registrationMethod)) {
            l.serverCapabilitiesChanged(this, registrationMethod)
        }
    }

    override fun unregister(id: String, methodName: String) {
        lspCoreLogger.debug(decrypt(-23669, -23087) + id + decrypt(-23680, 5312) + methodName)
        assert(registrationsByMethod.get(methodName).removeIf { it.id == id }) {
            decrypt(-23673, -21230)
        }
        // Listeners are notified whether or not an entry with that id was found.
        for (l in listenersByMethod.get(methodName)) {
            l.serverCapabilitiesChanged(this, methodName)
        }
    }

    /**
     * Builds a new list of registrations from the entries present at call time.
     */
    override fun <D> get(request: ServerRequest<D>): Registrations<D> {
        val registrations: Set<RegistrationEntry> = registrationsByMethod.get(request.registrationMethod)
        if (registrations.isEmpty()) {
            @Suppress("UNCHECKED_CAST")
            return EMPTY_REGISTRATIONS as Registrations<D>
        } else {
            return OptionsRegistry(registrations.map { it.toRegistration() })
        }
    }

    override fun addListener(request: ServerRequest<*>, listener: ServerCapabilitiesListener) {
        // The listener hears only changes for this request's registration method.
        listenersByMethod.get(request.registrationMethod).add(listener)
    }

    private fun addRegistration(id: String?, method: String, options: Any?, selector: List<DocumentFilter>?) {
        // An explicit id wins; otherwise the id is read from the options through a String getter,
        // and it stays null if neither yields one.
        val registrationId = id ?: options?.let { callStringGetter(it, decrypt(-23672, -7065)) }
        // Each DocumentFilter becomes a FileSelector; a null selector becomes an empty list, so
        // stored entries never hold null selectors.
        val selectors = selector?.map { FileSelector.converter.convert(it) } ?: emptyList()
        registrationsByMethod.put(method, RegistrationEntry(registrationId, Option(options, selectors)))
    }

    private fun parseDocumentSelector(element: JsonElement): List<DocumentFilter>? {
        try {
            // Gson returns null for a JSON null, in which case toList is skipped and null is
            // returned.
            return LanguageServerGson.getDefaultGson().fromJson(element, Array<DocumentFilter>::class.java)?.toList()
        } catch (e: JsonParseException) {
            lspCoreLogger.debug(decrypt(-23674, -13392) + element, e)
            return null
        }
    }


    /**
     * Unlike parseDocumentSelector, parse failures here are not logged; the null result makes
     * register store null options.
     */
    private fun <D> parseDynamicOptions(r: ServerRequest<D>, optionsJson: JsonObject): D? {
        try {
            return LanguageServerGson.getDefaultGson().fromJson(optionsJson, r.dynamicOptionsType)
        } catch (e: JsonParseException) {
            return null
        }

    }

    companion object {
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        // unpacks the encrypted string table from two length-prefixed blocks
        init {
            // Each block is read in chunks. The first chunk has a fixed length, and each later
            // chunk's length is the character that follows the previous chunk. Every character is
            // XORed with the block seed combined with a key that repeats every seven positions.
            // After the first block, the loop switches to the second one and stops at its end.
            val strings = arrayOfNulls<String>(12)
            var count = 0
            var data = "\u0021\u001f\u0098W\u00d2\u00b0R\u000eLq\u0005\u0022\u00fb\u00c3\u000a\u0093"
            var length = data.length
            var chunkLength = 10
            var pos = -1
            var seed = 106
            var lastBlock = false
            while (true) {
                // Starting at -1 makes the first chunk begin at index 0; later increments step
                // past the length character.
                pos++
                val chars = data.substring(pos, pos + chunkLength).toCharArray()
                var index = 0
                do {
                    val key = when (index % 7) {
                        0 -> 113
                        1 -> 63
                        2 -> 113
                        3 -> 53
                        4 -> 124
                        5 -> 122
                        else -> 53
                    }
                    chars[index] = (chars[index].code xor (seed xor key)).toChar()
                    index++
                } while (index < chars.size)
                strings[count++] = String(chars).intern()
                pos += chunkLength
                if (pos < length) {
                    chunkLength = data[pos].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                data = "A\u008e\u005fWx\u002b\u00b8E\u00dd\u00cb\u009f\u0024\u000e\u0020\u003c\u00b6\u0021\u0019sE\u00c4\u00e0\u00f5\u0018\u009eS\u00b1\u00f2\u005d\u0060\u00e91\u00ff\u00ea\u00e17\u000b\u00dbiks\u00d0\u00cb\u0093wz\u00feB7\u0084\u001d\u0005\u0016\u00c8\u007e\u0081d\u00c5\u00a8S\u00a8\u0040D\u008f\u00a1\u0003\u0095\u00d4\u00e7\u00fe\u00a9df\u00f7\u0084\u002e\u00f4\u00bb\u003f\u0022\u0010\u001f\u0060\u0094\u008a\u0001\u0090\u009728\u0025\u0023\u00f9\u0099\u009b\u00ce\u00c1\u001b\u002a\u00a8\u00af\u00a6\u00d0\u008f\u0086\u0008f\u00b66\u00d0\u00db\u00bdH0v\u00fe\u007e\u00d1z\u0025\u00c88\u00e0N\u007f\u001d7\u003f\u00bdf\u0007\u00e8Yx\u0021\u009c\u00ce\u002a\u0082\u00c9\u00e7\u00a1\u00d7\u000e\u00d1Ii\u001d\u00d1\u0004\u00eb\u00892PS\u0005xI\u000c\u00d8\u00ee\u0022\u0011\u007d\u009b\u00fdN\u0017r\u00e6\u0022Jh\u0005Zc\u007b\u0017\u001d\u003b\u008d9\u0007\u007bO\u00c7n\u001e\u0027\u00f0\u0088\u00a7\u0096\u00ce\u00fb\u00040\u001a\u000c\u0004\u00b5\u00ca\u0088\u001b\u002c\u00a1I\u002aCrUF\u00ba\u0096\u00ecc\u0086\u00fc\u0007\u008c\u009feCg\u00d0\u00e4\u0021\u00c2\u00d0\u00f8\u00d6\u00a9z\u009b\u00f8\u00d5L\u005d\u00d18\u00ac\u00b2\u005d\u0013\u00d3\u001e\u0099\u0098B\u00a4\u00e2K\u00bd\u00c4\u00f5\u00eco\u003e\u00b1\u005dC\u00d4\u00eb\u00c7\u0090\u00a3I\u00c4\u0086Yw\u00acQ\u00cc\u00c9k"
                length = data.length
                chunkLength = 16
                pos = -1
                seed = 110
                lastBlock = true
            }
            encryptedStrings = strings
            // Filled lazily by decrypt, one slot per table entry.
            decryptedStrings = arrayOfNulls(12)
        }

        /**
         * One shared instance returned by get for every method without registrations.
         */
        private val EMPTY_REGISTRATIONS = OptionsRegistry<Any>(emptyList<Option<Any>>())

        // substitution table picked by the first character of an encrypted string
        private val DECRYPTION_SHIFTS = intArrayOf(
                96, 111, 189, 83, 12, 171, 183, 36, 140, 120,
                131, 72, 94, 55, 46, 196, 166, 95, 50, 128,
                215, 10, 18, 188, 146, 222, 23, 82, 114, 106,
                226, 221, 165, 102, 89, 161, 139, 162, 54, 57,
                172, 49, 231, 60, 198, 242, 206, 204, 184, 63,
                45, 97, 176, 52, 205, 250, 35, 44, 170, 228,
                167, 164, 16, 244, 26, 59, 153, 91, 47, 84,
                38, 27, 141, 39, 8, 85, 169, 191, 110, 210,
                70, 99, 29, 218, 154, 80, 108, 248, 150, 186,
                185, 177, 17, 233, 117, 195, 20, 149, 76, 199,
                48, 182, 51, 103, 240, 194, 157, 241, 134, 19,
                22, 127, 0, 32, 69, 202, 193, 245, 78, 238,
                61, 73, 2, 14, 66, 107, 203, 1, 64, 211,
                148, 126, 224, 121, 254, 223, 109, 53, 40, 239,
                143, 247, 236, 90, 163, 138, 192, 159, 237, 25,
                147, 187, 112, 28, 197, 119, 6, 156, 129, 81,
                58, 232, 87, 158, 216, 173, 217, 118, 144, 252,
                13, 175, 234, 3, 100, 180, 246, 116, 5, 92,
                209, 179, 249, 133, 77, 122, 225, 132, 145, 168,
                105, 41, 152, 104, 227, 220, 251, 68, 208, 65,
                136, 67, 142, 30, 230, 160, 137, 62, 11, 130,
                43, 214, 33, 200, 151, 135, 201, 75, 255, 15,
                123, 21, 178, 37, 155, 98, 42, 115, 207, 74,
                212, 243, 190, 125, 113, 7, 219, 235, 34, 56,
                71, 4, 86, 88, 124, 31, 229, 101, 253, 93,
                181, 213, 79, 24, 174, 9
        )

        // decrypts the table entry selected by key with the given seed, caching the result
        private fun decrypt(key: Int, seed: Int): String {
            // The key is XORed with a fixed mask and cut to 16 bits; the result must fall within
            // the twelve table slots, or the array access throws.
            val index = (key xor 0xffffa380.toInt()) and 0xffff
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The first encrypted character picks a shift, which is subtracted from the seed's
                // low and high bytes, each wrapped back into 0 to 255.
                val shift = DECRYPTION_SHIFTS[chars[0].code and 0xff]
                var low = (seed and 0xff) - shift
                if (low < 0) {
                    low += 256
                }
                var high = ((seed and 0xffff) ushr 8) - shift
                if (high < 0) {
                    high += 256
                }
                // Even positions use the low byte and odd positions the high byte. After each
                // character, that byte is rotated right by three bits within eight and XORed with
                // the character just decoded, so each output depends on the ones before it.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor low).toChar()
                        low = (((low ushr 3) or (low shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor high).toChar()
                        high = (((high ushr 3) or (high shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Caching the result means each entry is decoded at most once per slot under
                // normal single-threaded use.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}

/** Invokes the public no-argument method [name] of [target] if it is a real String getter, else returns `null`. */
@Suppress("NOTHING_TO_INLINE")
private inline fun callStringGetter(target: Any, name: String): String? {
    return try {
        // getMethod finds public methods, inherited ones included; exceptions other than
        // NoSuchMethodException, such as from invoke, propagate to the caller.
        val method = target.javaClass.getMethod(name)
        if (!method.isSynthetic && method.returnType == String::class.java) method.invoke(target) as? String else null
    } catch (e: NoSuchMethodException) {
        null
    }
}
