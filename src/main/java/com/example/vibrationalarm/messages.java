package com.example.vibrationalarm;

/**
 * Has no members. It only documents the JSON messages the client sends.
 */
public class messages {

/*
    Client -> Server

    hello {type: hello, clientId}

    role {type: role, role: receiver/emitter}

    phoneSteady {type: phoneSteady}

    ping {type: ping}

*/
}
