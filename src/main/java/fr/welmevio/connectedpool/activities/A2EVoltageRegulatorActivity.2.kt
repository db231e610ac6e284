package fr.welmevio.connectedpool.activities
