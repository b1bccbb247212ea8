/*
 * An immutable record of one download: the file name, the audio, its size, the row's button, view,
 * list, animation and size text, and the audio list. Only the id takes part in equality and
 * hashing, so sets and maps find a session by its id whatever the other fields hold.
 */
package com.garmelin.tpmobi.vohm_native;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;

import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;

import java.util.List;
import java.util.UUID;

/**
 * One audio download session: the file, the audio it belongs to and the row that shows it.
 * OfflinePinStore keeps the open sessions; two requests are equal when their ids are.
 */
public class DownloadRequest {
    private final String fileName;
    private final UUID id;
    private final AudioApiModel audio;
    private final double size;
    private final Button removeButton;
    private final int position;
    private final View rowView;
    private final RecyclerView recyclerView;
    private final Animation animation;
    private final String sizeText;
    /**
     * The list reference is stored as given.
     */
    private final List<AudioApiModel> audios;

    public DownloadRequest(String fileName, UUID id, AudioApiModel audio, double size, Button removeButton,
                           int position, View rowView, RecyclerView recyclerView, Animation animation,
                           String sizeText, List<AudioApiModel> audios) {
        this.fileName = fileName;
        this.id = id;
        this.audio = audio;
        this.size = size;
        this.removeButton = removeButton;
        this.position = position;
        this.rowView = rowView;
        this.recyclerView = recyclerView;
        this.animation = animation;
        this.sizeText = sizeText;
        this.audios = audios;
    }

    public UUID getId() {
        return id;
    }

    /**
     * Two requests with the same id are equal even when their rows or files differ, and two null
     * ids also count as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DownloadRequest)) {
            return false;
        }
        UUID otherId = ((DownloadRequest) other).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
}
