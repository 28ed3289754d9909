/*
 * Parceler program record with helpers that turn raw fields into display text. Each helper reads
 * only this object's fields, and all except getPhotoDetail return non-null values.
 */
package com.velnemex.tele.model.programs;

import com.velnemex.tele.model.PhotoForGallery;
import com.velnemex.tele.model.Video;
import com.velnemex.tele.model.packages.Channel;

import java.util.Date;

import org.parceler.Parcel;

@Parcel
public class Program {
    public int id;
    public int third_part_id;
    public int package_id;
    public String title;
    public String subtitle;
    public String intro;
    public String summary;
    public String review;
    public String csa;
    public String release_year;
    public int rating;
    public boolean hd;
    public boolean unseen;
    public boolean stm;
    public Date start_at;
    public Date ending_at;
    /** In minutes. */
    public int duration;
    public int thematic_id;
    public int season;
    public int episode;
    public String[] categories;
    public Channel channel;
    public PhotoForGallery[] photos;
    public Person[] people;
    public Replay[] replays;
    public Video video;

    public boolean hasVideo() {
        // Only video.content counts; a video with just a url reads as no video.
        return video != null && video.getContent() != null && !video.getContent().isEmpty();
    }

    public String getPhotoDetail() {
        // Returns the first photo's name rather than a URL; null when there are no photos.
        return photos == null || photos.length == 0 ? null : photos[0].name;
    }

    public String getCategory() {
        return categories == null || categories.length == 0 ? "" : categories[0];
    }

    public String getCategories() {
        // Joins every category with ", "; an empty array gives "".
        return categories == null ? "" : String.join(", ", categories);
    }

    /** "45 min" under an hour, else "1h05". */
    public String getDurationFormatted() {
        if (duration < 60) {
            return duration + " min";
        }
        // Examples: 65 gives "1h05", 120 gives "2h00", 45 gives "45 min". Any value under 60,
        // negative included, takes the minutes branch.
        return String.format("%dh%02d", duration / 60, duration % 60);
    }

    /** "S2E5", "S2" or "" when the program is not an episode of a season. */
    public String getSeasonAndEpisode() {
        if (season <= 0) {
            return "";
        }
        // Season 2 with episode 5 gives "S2E5", with episode 0 gives "S2"; season 0 gives ""
        // whatever the episode.
        return "S" + season + (episode > 0 ? "E" + episode : "");
    }

    public boolean isForEverybody() {
        // True when there is no rating or the rating is the "TP" code.
        return csa == null || csa.isEmpty() || "TP".equals(csa);
    }

    public String[] getReplayTitles() {
        if (replays == null) {
            return new String[0];
        }
        // Same length and order as replays; a null title stays null.
        String[] titles = new String[replays.length];
        for (int i = 0; i < replays.length; i++) {
            titles[i] = replays[i].title;
        }
        return titles;
    }

    @Parcel
    public static class Person {
        public String firstname;
        public String lastname;
        public String role;

        public String getFirstname() {
            return firstname == null ? "" : firstname;
        }

        public String getLastname() {
            return lastname == null ? "" : lastname;
        }
    }

    @Parcel
    public static class Replay {
        public String title;
        public String url;
    }
}
