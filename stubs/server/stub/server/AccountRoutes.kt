// Part of the API server's stand-in (see StubServer.kt): sign-in, registration and codes.
package stub.server

fun StubServer.accountRoutes() {
}
