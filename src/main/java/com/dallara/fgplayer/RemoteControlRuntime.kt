/*
 * Links a phone and a TV on the local network over NSD and a plain socket. The TV side opens a
 * server on a free port, announces it, and checks each phone's hello against a four-digit code or
 * its list of remembered phones; one linked phone at a time feeds commands into tvCommands and
 * receives the player states. The phone side discovers and resolves TVs, opens a link to one, and
 * mirrors the TV's states into tvPlayerState. Each role keeps its own lock-guarded fields and
 * StateFlows. The phone calls return early or fail until startPhone has set the context and
 * NsdManager.
 */
package com.dallara.fgplayer

import android.content.Context
import android.content.SharedPreferences
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.random.Random

// ===== [LINK] Связь телефон ↔ ТВ: NSD + сокет, по одному JSON-объекту на строку =====
//
// Phone -> TV: {"type":"hello","deviceId","deviceName","code"?}, then {"type":"command",...}.
// TV -> phone: {"type":"paired","tvName"} or {"type":"error","message"} (socket closed), then
// {"type":"state",...}. A hello without a code is accepted only from a phone the TV remembers.
object RemoteControlRuntime {
    /**
     * Discovery looks only for this type, so it must match the type the TV registers under.
     */
    private const val SERVICE_TYPE = "_fgplayer._tcp"
    private const val CONNECT_TIMEOUT_MS = 3_000
    /**
     * Read timeout for the handshake only: both sides set it before reading the hello or the
     * answer, and reset it to 0 (no limit) once paired, so a linked socket may stay idle for any
     * length of time.
     */
    private const val ANSWER_TIMEOUT_MS = 5_000

    /**
     * SupervisorJob keeps one failing client or reader coroutine from cancelling the others or the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ----- TV role -----
    private val tvLock = Any()
    /**
     * Application context the TV role runs with; serveClient reads prefs through it, and it is
     * null after stopTv.
     */
    private var tvContext: Context? = null
    private var tvNsd: NsdManager? = null
    private var tvRegistration: NsdManager.RegistrationListener? = null
    /**
     * Non-null while the TV role runs; serveClient compares its own server against it to notice
     * that the TV was stopped or restarted.
     */
    private var tvServer: ServerSocket? = null
    /**
     * Socket and writer of the linked phone, always set and cleared together under tvLock.
     */
    private var tvClient: Socket? = null
    private var tvWriter: BufferedWriter? = null
    /**
     * Volatile because updateTvPlayerState writes it on the caller's thread while serveClient
     * reads it on IO to greet a newly linked phone.
     */
    @Volatile private var lastTvState: RemotePlayerState? = null
    // Один поток записи: состояния уходят телефону в порядке публикации
    private val tvWriteDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Empty until startTv draws a code; every startTv draws a new one.
     */
    private val _pairingCode = MutableStateFlow("")
    val pairingCode: StateFlow<String> = _pairingCode
    private val _tvName = MutableStateFlow("")
    val tvName: StateFlow<String> = _tvName
    /**
     * Non-null only while a phone holds the link.
     */
    private val _pairedRemoteDevice = MutableStateFlow<PairedRemoteDevice?>(null)
    val pairedRemoteDevice: StateFlow<PairedRemoteDevice?> = _pairedRemoteDevice
    // Two collectors (menu and player) read it at once; the buffer keeps a burst of key presses.
    private val _tvCommands = MutableSharedFlow<RemoteCommand>(extraBufferCapacity = 64)
    val tvCommands: SharedFlow<RemoteCommand> = _tvCommands

    // ----- Phone role -----
    private val phoneLock = Any()
    /**
     * Serializes writes so two concurrent sendCommand calls cannot interleave the bytes of their
     * lines on the shared writer.
     */
    private val phoneSendMutex = Mutex()
    private var phoneContext: Context? = null
    private var phoneNsd: NsdManager? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * Link state, set together in openLink and cleared together in disconnectTv.
     */
    private var phoneSocket: Socket? = null
    private var phoneWriter: BufferedWriter? = null
    private var phoneReaderJob: Job? = null

    /**
     * Keyed by tvId, which is the NSD service name: a resolve replaces the entry with the same id,
     * a loss removes it.
     */
    private val _discoveredTvs = MutableStateFlow<List<DiscoveredTv>>(emptyList())
    val discoveredTvs: StateFlow<List<DiscoveredTv>> = _discoveredTvs
    /**
     * Loaded in startPhone, set by rememberTv and cleared by forgetTv; persisted under "remoteTv".
     */
    private val _rememberedTv = MutableStateFlow<DiscoveredTv?>(null)
    val rememberedTv: StateFlow<DiscoveredTv?> = _rememberedTv
    private val _connectedTv = MutableStateFlow<DiscoveredTv?>(null)
    val connectedTv: StateFlow<DiscoveredTv?> = _connectedTv
    /**
     * Last state received from the TV; null whenever no link is open.
     */
    private val _tvPlayerState = MutableStateFlow<RemotePlayerState?>(null)
    val tvPlayerState: StateFlow<RemotePlayerState?> = _tvPlayerState

    /**
     * Both roles share this one private file: "pairedPhones" on the TV, "remoteTv" and
     * "remoteDeviceId" on the phone.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("fgplayer", Context.MODE_PRIVATE)

    // ===== TV =====

    /**
     * Opens the server and announces it. A second call with the same application does nothing; a
     * new application (a new process or test) restarts the TV side with it.
     */
    fun startTv(context: Context) {
        val appContext = context.applicationContext
        synchronized(tvLock) {
            // Identity comparison: the same application context with a live server counts as
            // already started.
            if (tvServer != null && tvContext === appContext) return
        }
        // Clears any older server, client and registration before the new ones are installed.
        stopTv()
        // Port 0 lets the system pick a free port; phones learn it from NSD, and it changes on
        // every start.
        val server = ServerSocket(0)
        val nsd = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
        val listener = object : NsdManager.RegistrationListener {
            // NSD may rename the service on a name clash; the TV shows the name phones see.
            override fun onServiceRegistered(info: NsdServiceInfo) {
                info.serviceName?.let { _tvName.value = it }
            }
            // Failures are ignored; tvName then keeps the model name set below.
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        synchronized(tvLock) {
            tvContext = appContext
            tvNsd = nsd
            tvServer = server
            tvRegistration = listener
        }
        // nextInt(10_000) gives 0 to 9999, zero-padded to four digits: 42 becomes "0042".
        _pairingCode.value = "%04d".format(Random.nextInt(10_000))
        // Initial name; onServiceRegistered replaces it if NSD picks another.
        _tvName.value = Build.MODEL ?: "TV"
        nsd.registerService(
            NsdServiceInfo().apply {
                serviceName = _tvName.value
                serviceType = SERVICE_TYPE
                port = server.localPort
            },
            NsdManager.PROTOCOL_DNS_SD,
            listener
        )
        // accept blocks, so the loop runs on the IO scope.
        scope.launch { acceptLoop(server) }
    }

    /**
     * Runs until the server closes: stopTv closing it makes accept throw, which returns. Each
     * socket gets its own coroutine, so a slow handshake does not hold up the next phone.
     */
    private fun acceptLoop(server: ServerSocket) {
        while (!server.isClosed) {
            val socket = try {
                server.accept()
            } catch (e: IOException) {
                return
            }
            scope.launch { serveClient(server, socket) }
        }
    }

    private suspend fun serveClient(server: ServerSocket, socket: Socket) {
        try {
            // Bounds how long a connection that never sends its hello ties up this coroutine.
            socket.soTimeout = ANSWER_TIMEOUT_MS
            val reader = socket.getInputStream().bufferedReader(Charsets.UTF_8)
            val writer = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)
            // A socket closed before any line ends quietly; malformed JSON throws and is caught
            // below.
            val hello = JSONObject(reader.readLine() ?: return)
            val deviceId = hello.optString("deviceId")
            val deviceName = hello.optString("deviceName")
            val code = hello.optString("code")
            // Null after stopTv; the socket is then closed without an answer.
            val context = synchronized(tvLock) { tvContext } ?: return
            val prefs = prefs(context)
            // pairedPhones maps deviceId to deviceName, for example {"id1":"Pixel"}.
            val known = JSONObject(prefs.getString("pairedPhones", null) ?: "{}")
            // A code, when present, decides alone: a remembered phone sending a wrong code is
            // rejected. With code "0042" and current code "0042" the hello passes; with no code it
            // passes only if deviceId is a stored key.
            val accepted = if (code.isNotEmpty()) code == _pairingCode.value else known.has(deviceId)
            // An empty deviceId is refused even with the right code, so no empty key is ever
            // stored.
            if (!accepted || deviceId.isEmpty()) {
                // The finally block then closes the socket, so the phone reads this line and then
                // end of stream.
                writer.sendLine(JSONObject().put("type", "error").put("message", "Неверный код"))
                return
            }
            // Запоминаем телефон: потом он подключается по своему id без кода
            prefs.edit().putString("pairedPhones", known.put(deviceId, deviceName).toString()).apply()
            // The phone treats any reply other than type "paired" as a rejection.
            writer.sendLine(JSONObject().put("type", "paired").put("tvName", _tvName.value))
            // Handshake done: from now on reads wait without limit for commands.
            socket.soTimeout = 0
            // One phone at a time: a newer one replaces the old link. A client of a server
            // stopped meanwhile is closed instead.
            val old = synchronized(tvLock) {
                // Returning here still runs finally, which closes this socket; dropTvClient then
                // finds it is not current and changes nothing.
                if (tvServer !== server) return
                val previous = tvClient
                tvClient = socket
                tvWriter = writer
                previous
            }
            // Closing the old socket makes its own serveClient fail in readLine; its finally calls
            // dropTvClient, which sees the socket is no longer current and leaves the new link
            // alone.
            runCatching { old?.close() }
            _pairedRemoteDevice.value = PairedRemoteDevice(deviceId, deviceName)
            // Gives the new phone the current state at once instead of at the next update.
            lastTvState?.let { updateTvPlayerState(it) }
            while (true) {
                // Null means the phone closed the link; the loop ends and finally drops it.
                val line = reader.readLine() ?: break
                // A malformed line throws and ends this client.
                val message = JSONObject(line)
                if (message.optString("type") == "command") {
                    // Handed over on the main thread: the collectors drive the player, which lives there
                    parseCommand(message)?.let { withContext(Dispatchers.Main) { _tvCommands.emit(it) } }
                }
            }
        } catch (e: Exception) {
            // A broken or malformed link just ends this client.
        } finally {
            // Closed before the drop so a write in flight fails rather than reaching a dropped
            // link.
            runCatching { socket.close() }
            dropTvClient(socket)
        }
    }

    /**
     * The identity check keeps a replaced or already dropped socket from clearing a newer link or
     * its pairedRemoteDevice.
     */
    private fun dropTvClient(socket: Socket) {
        val wasCurrent = synchronized(tvLock) {
            if (tvClient === socket) {
                tvClient = null
                tvWriter = null
                true
            } else {
                false
            }
        }
        if (wasCurrent) _pairedRemoteDevice.value = null
    }

    /**
     * Keeps the state for the next phone and sends it to the connected one, off the caller's thread.
     */
    fun updateTvPlayerState(state: RemotePlayerState) {
        // Stored even with no phone linked, so the next phone receives it on pairing.
        lastTvState = state
        // Snapshot under the lock: if the link is replaced after this, the send goes to the old
        // writer and a failure drops only that old socket.
        val (socket, writer) = synchronized(tvLock) { tvClient to tvWriter }
        if (socket == null || writer == null) return
        // tvWriteDispatcher runs one task at a time, so lines never interleave and leave in the
        // order they were published.
        scope.launch(tvWriteDispatcher) {
            try {
                writer.sendLine(stateToJson(state))
            } catch (e: IOException) {
                runCatching { socket.close() }
                dropTvClient(socket)
            }
        }
    }

    /**
     * Detaches everything under tvLock, then closes outside it: the closed server ends acceptLoop,
     * and the closed client ends its serveClient, whose dropTvClient then finds nothing current.
     */
    private fun stopTv() {
        val server: ServerSocket?
        val client: Socket?
        val nsd: NsdManager?
        val registration: NsdManager.RegistrationListener?
        synchronized(tvLock) {
            server = tvServer
            client = tvClient
            nsd = tvNsd
            registration = tvRegistration
            tvServer = null
            tvClient = null
            tvWriter = null
            tvNsd = null
            tvRegistration = null
            tvContext = null
        }
        runCatching { server?.close() }
        runCatching { client?.close() }
        // Fails harmlessly when the registration is already gone.
        if (nsd != null && registration != null) runCatching { nsd.unregisterService(registration) }
        lastTvState = null
        _pairedRemoteDevice.value = null
    }

    // ===== Phone =====

    /**
     * Loads the remembered TV. A new application (a new process or test) resets the phone side.
     */
    fun startPhone(context: Context) {
        val appContext = context.applicationContext
        synchronized(phoneLock) {
            // A call with the same application context returns here without reloading
            // rememberedTv.
            if (phoneContext === appContext) return
        }
        // Ends discovery and any link left from the previous context.
        stopPhone()
        synchronized(phoneLock) {
            phoneContext = appContext
            phoneNsd = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
        }
        // A missing or unreadable saved entry leaves no remembered TV.
        _rememberedTv.value = prefs(appContext).getString("remoteTv", null)?.let {
            runCatching { tvFromJson(JSONObject(it)) }.getOrNull()
        }
    }

    /**
     * Does nothing while a discovery runs or before startPhone. The list is cleared at each start,
     * so only TVs resolved during this discovery appear.
     */
    fun startDiscovery() {
        val nsd = synchronized(phoneLock) {
            if (discoveryListener != null) return
            phoneNsd
        } ?: return
        _discoveredTvs.value = emptyList()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                synchronized(phoneLock) {
                    // Clears only its own listener, so a newer discovery stays recorded.
                    if (discoveryListener === this) discoveryListener = null
                }
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}

            // Каждый найденный сервис разрешается в адрес и порт
            override fun onServiceFound(info: NsdServiceInfo) {
                // A fresh listener for every resolve; an exception from resolveService is
                // swallowed and that service simply stays off the list.
                runCatching { nsd.resolveService(info, resolveListener()) }
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                // Matches on the service name, which is the tvId given at resolve.
                _discoveredTvs.value = _discoveredTvs.value.filter { it.tvId != info.serviceName }
            }
        }
        synchronized(phoneLock) { discoveryListener = listener }
        try {
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {
            // Clearing the listener lets a later startDiscovery try again.
            synchronized(phoneLock) { discoveryListener = null }
        }
    }

    private fun resolveListener() = object : NsdManager.ResolveListener {
        override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}

        override fun onServiceResolved(info: NsdServiceInfo) {
            // A service without a resolved host is not listed.
            val host = info.host?.hostAddress ?: return
            // The service name serves as both id and display name.
            val tv = DiscoveredTv(info.serviceName, info.serviceName, host, info.port)
            // Replaces the entry with the same id and appends it at the end: [A, B] with B
            // resolved again gives [A, B'].
            _discoveredTvs.value = _discoveredTvs.value.filter { it.tvId != tv.tvId } + tv
        }
    }

    /**
     * Safe to call when discovery is not running. The found TVs stay listed for pairing.
     */
    fun stopDiscovery() {
        // The listener is cleared even if the stop call fails, so startDiscovery can start a fresh
        // one.
        val (nsd, listener) = synchronized(phoneLock) {
            val parts = phoneNsd to discoveryListener
            discoveryListener = null
            parts
        }
        if (nsd != null && listener != null) runCatching { nsd.stopServiceDiscovery(listener) }
    }

    /**
     * Tries the code on every discovered TV; the first that accepts it becomes the linked and
     * remembered TV.
     */
    suspend fun pairByCode(code: String): Result<DiscoveredTv> {
        // Records whether any TV refused, to choose between the two messages.
        var wrongCode = false
        for (tv in _discoveredTvs.value) {
            // Tried one after another, each bounded by the connect and answer timeouts; a
            // successful openLink has already replaced any earlier link.
            val result = openLink(tv, code)
            if (result.isSuccess) {
                rememberTv(tv)
                return result
            }
            // Unreachable TVs or timeouts do not set the flag: one unreachable TV and one refusing
            // TV give the wrong-code message, an empty list gives the not-found one.
            if (result.exceptionOrNull() is RejectedException) wrongCode = true
        }
        return Result.failure(IOException(if (wrongCode) "Неверный код" else "Телевизор не найден"))
    }

    /**
     * Links the remembered TV again by this phone's id. A fresher address from discovery wins,
     * since the TV's port changes when it restarts.
     */
    suspend fun reconnectTv(): Result<DiscoveredTv> {
        val remembered = _rememberedTv.value
            ?: return Result.failure(IOException("Не удалось подключиться"))
        // Matches by tvId, so the entry from discovery carries the TV's current host and port.
        val tv = _discoveredTvs.value.firstOrNull { it.tvId == remembered.tvId } ?: remembered
        val result = openLink(tv, null)
        if (result.isFailure) return Result.failure(IOException("Не удалось подключиться"))
        // The discovered entry is saved when it differs from the remembered one.
        if (tv != remembered) rememberTv(tv)
        return result
    }

    fun forgetTv() {
        disconnectTv()
        _rememberedTv.value = null
        synchronized(phoneLock) { phoneContext }?.let { prefs(it).edit().remove("remoteTv").apply() }
    }

    /**
     * Closes the link; the remembered TV stays for reconnectTv.
     */
    fun disconnectTv() {
        // Detaches under the lock, then cancels and closes outside it.
        val (socket, job) = synchronized(phoneLock) {
            val parts = phoneSocket to phoneReaderJob
            phoneSocket = null
            phoneWriter = null
            phoneReaderJob = null
            parts
        }
        // Cancelling does not interrupt the blocking readLine; closing the socket ends it, and the
        // reader then finds the link no longer current.
        job?.cancel()
        runCatching { socket?.close() }
        _connectedTv.value = null
        _tvPlayerState.value = null
    }

    suspend fun sendCommand(command: RemoteCommand): Result<Unit> {
        // Without a link this fails at once, with no I/O.
        val writer = synchronized(phoneLock) { phoneWriter }
            ?: return Result.failure(IOException("Нет подключения к телевизору"))
        return withContext(Dispatchers.IO) {
            try {
                phoneSendMutex.withLock { writer.sendLine(commandToJson(command)) }
                Result.success(Unit)
            } catch (e: IOException) {
                // A failed write drops the whole link, clearing connectedTv and tvPlayerState.
                disconnectTv()
                Result.failure(IOException("Связь с телевизором потеряна"))
            }
        }
    }

    private fun rememberTv(tv: DiscoveredTv) {
        _rememberedTv.value = tv
        synchronized(phoneLock) { phoneContext }?.let {
            prefs(it).edit().putString("remoteTv", tvToJson(tv).toString()).apply()
        }
    }

    /**
     * Marks an explicit refusal by the TV apart from network failures, for pairByCode's message.
     */
    private class RejectedException(message: String) : IOException(message)

    /**
     * Connects, says hello (with the code when pairing) and on "paired" makes this the link.
     */
    private suspend fun openLink(tv: DiscoveredTv, code: String?): Result<DiscoveredTv> =
        withContext(Dispatchers.IO) {
            /**
             * Fails before startPhone has set a context.
             */
            val context = synchronized(phoneLock) { phoneContext }
                ?: return@withContext Result.failure(IOException("Не удалось подключиться"))
            val socket = Socket()
            try {
                // Connect is bounded here; the answer is bounded by soTimeout next.
                socket.connect(InetSocketAddress(tv.host, tv.port), CONNECT_TIMEOUT_MS)
                socket.soTimeout = ANSWER_TIMEOUT_MS
                val reader = socket.getInputStream().bufferedReader(Charsets.UTF_8)
                val writer = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)
                val hello = JSONObject()
                    .put("type", "hello")
                    .put("deviceId", phoneDeviceId(context))
                    .put("deviceName", Build.MODEL ?: "Телефон")
                // Without a code the TV accepts only a phone whose id it already stores.
                if (code != null) hello.put("code", code)
                writer.sendLine(hello)
                // The TV closing without a line counts as no answer.
                val answer = JSONObject(reader.readLine() ?: throw IOException("Нет ответа"))
                if (answer.optString("type") != "paired") {
                    // Uses the TV's message, or the default when it sends none.
                    throw RejectedException(answer.optString("message", "Неверный код"))
                }
                socket.soTimeout = 0
                // The previous link is dropped only after the new handshake succeeds, so a failed
                // attempt keeps the old link.
                disconnectTv()
                synchronized(phoneLock) {
                    phoneSocket = socket
                    phoneWriter = writer
                    // The same reader is handed over, so any bytes it buffered past the answer
                    // line are not lost.
                    phoneReaderJob = scope.launch { readTvStates(socket, reader) }
                }
                _connectedTv.value = tv
                Result.success(tv)
            } catch (e: Exception) {
                runCatching { socket.close() }
                // Non-IO errors such as a malformed answer are wrapped, so callers always get an
                // IOException.
                Result.failure(if (e is IOException) e else IOException(e.message))
            }
        }

    /**
     * Runs on the IO scope until the TV closes the link, a line fails to parse, or disconnectTv
     * closes the socket.
     */
    private fun readTvStates(socket: Socket, reader: BufferedReader) {
        try {
            while (true) {
                val line = reader.readLine() ?: break
                val message = JSONObject(line)
                // Lines of other types are ignored.
                if (message.optString("type") == "state") _tvPlayerState.value = stateFromJson(message)
            }
        } catch (e: Exception) {
            // Ends the link below.
        }
        // Телевизор закрыл связь: сбрасываем её, если она всё ещё текущая
        val current = synchronized(phoneLock) { phoneSocket === socket }
        if (current) disconnectTv()
    }

    /**
     * Created once and reused, so the TV's pairedPhones recognizes this phone on reconnect; if the
     * stored id is lost, a new one is made and the code is needed again.
     */
    private fun phoneDeviceId(context: Context): String {
        val prefs = prefs(context)
        prefs.getString("remoteDeviceId", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("remoteDeviceId", id).apply()
        return id
    }

    /**
     * rememberedTv keeps its value; the next startPhone reloads it from prefs.
     */
    private fun stopPhone() {
        stopDiscovery()
        disconnectTv()
        synchronized(phoneLock) {
            phoneContext = null
            phoneNsd = null
        }
        _discoveredTvs.value = emptyList()
    }

    /**
     * MainActivity.onDestroy: closes both roles; a later startTv/startPhone opens them again.
     */
    fun shutdown() {
        stopTv()
        stopPhone()
    }

    // ===== JSON =====

    private fun BufferedWriter.sendLine(json: JSONObject) {
        // One JSON object per line: JSONObject escapes newlines inside strings, so the "\n"
        // written next is the only line break.
        write(json.toString())
        write("\n")
        // Flushed at once so the peer's readLine returns without waiting for more data.
        flush()
    }

    /**
     * The "command" names must match those parseCommand reads.
     */
    private fun commandToJson(command: RemoteCommand): JSONObject {
        val json = JSONObject().put("type", "command")
        return when (command) {
            is RemoteCommand.OpenEpisode -> json
                .put("command", "OpenEpisode")
                .put("season", command.season)
                .put("episode", command.episode)
                .put("resumePositionMs", command.resumePositionMs)
                .put("resumeDurationMs", command.resumeDurationMs)
                .put("resumeUpdatedAt", command.resumeUpdatedAt)
            RemoteCommand.Up -> json.put("command", "Up")
            RemoteCommand.Down -> json.put("command", "Down")
            RemoteCommand.Left -> json.put("command", "Left")
            RemoteCommand.Right -> json.put("command", "Right")
            RemoteCommand.Select -> json.put("command", "Select")
            RemoteCommand.Back -> json.put("command", "Back")
        }
    }

    /**
     * An unknown name gives null, which serveClient ignores. A missing season or episode throws
     * and ends the client; missing resume fields become 0.
     */
    private fun parseCommand(json: JSONObject): RemoteCommand? = when (json.optString("command")) {
        "OpenEpisode" -> RemoteCommand.OpenEpisode(
            json.getInt("season"),
            json.getInt("episode"),
            json.optLong("resumePositionMs"),
            json.optLong("resumeDurationMs"),
            json.optLong("resumeUpdatedAt")
        )
        "Up" -> RemoteCommand.Up
        "Down" -> RemoteCommand.Down
        "Left" -> RemoteCommand.Left
        "Right" -> RemoteCommand.Right
        "Select" -> RemoteCommand.Select
        "Back" -> RemoteCommand.Back
        else -> null
    }

    private fun stateToJson(state: RemotePlayerState): JSONObject = JSONObject()
        .put("type", "state")
        .put("active", state.active)
        .put("season", state.season)
        .put("episode", state.episode)
        .put("positionMs", state.positionMs)
        .put("durationMs", state.durationMs)
        .put("isPlaying", state.isPlaying)
        .put("loading", state.loading)
        .put("loadError", state.loadError)
        .put("updatedAt", state.updatedAt)

    /**
     * Missing fields become false or 0 instead of failing.
     */
    private fun stateFromJson(json: JSONObject) = RemotePlayerState(
        active = json.optBoolean("active"),
        season = json.optInt("season"),
        episode = json.optInt("episode"),
        positionMs = json.optLong("positionMs"),
        durationMs = json.optLong("durationMs"),
        isPlaying = json.optBoolean("isPlaying"),
        loading = json.optBoolean("loading"),
        loadError = json.optBoolean("loadError"),
        updatedAt = json.optLong("updatedAt")
    )

    /**
     * Persisted form of a remembered TV, read back by tvFromJson.
     */
    private fun tvToJson(tv: DiscoveredTv): JSONObject = JSONObject()
        .put("tvId", tv.tvId)
        .put("tvName", tv.tvName)
        .put("host", tv.host)
        .put("port", tv.port)

    /**
     * A missing field throws, which startPhone turns into no remembered TV.
     */
    private fun tvFromJson(json: JSONObject) = DiscoveredTv(
        json.getString("tvId"),
        json.getString("tvName"),
        json.getString("host"),
        json.getInt("port")
    )
}
