package flipboard.io

/** A change of the device's network connection, as NetworkManager.networkEvents() tells of it. */
sealed class NetworkEvent

/** The device has a network connection again. */
class NetworkConnectedEvent : NetworkEvent()

/** The device lost its network connection. */
class NetworkDisconnectedEvent : NetworkEvent()
