/*
 * Maps an engine id to a new engine instance on each call.
 */
package ocr.engine.core;

import com.idcard.TengineID;

import app.ocr.engine.IdCardEngine;

/**
 * Hands out the recognition engine for an engine id. Only the ID card has one.
 */
public class EngineFactory {

    public RecognitionEngine createEngine(TengineID engineId) {
        // Any other id, null included, fails the comparison and raises IllegalArgumentException,
        // so callers get no null engine.
        if (engineId == TengineID.TIDCARD2) {
            return new IdCardEngine();
        }
        throw new IllegalArgumentException("no recognition engine for " + engineId);
    }
}
