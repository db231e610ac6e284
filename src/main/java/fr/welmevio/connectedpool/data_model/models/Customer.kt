package fr.welmevio.connectedpool.data_model.models
