# Stand-in for the yt_dlp package: search and audio download over a local catalogue whose WAV tones and PNG covers it makes itself.
import base64, math, re, struct, unicodedata, wave, zlib
from array import array

# id, titre, artiste, durée (s), couleur, ton central (les deux canaux), ton seul à gauche (la « voix ») ou 0
CATALOGUE = [
    ("kX3vQ9LmT2a", "Soleil de Kinshasa", "Mbuta Lokua", 4, (230, 150, 40), 440, 660),
    ("pR7wN2hJd8Z", "Rumba du fleuve", "Mbuta Lokua", 3, (40, 120, 200), 392, 587),
    ("aB4cD6eF8gH", "Été à Matadi", "Nzinga Sound", 4, (240, 200, 60), 330, 0),
    ("Zy1xW3vU5tS", "Nuit de Lubumbashi", "Kasaï Orchestra", 5, (30, 30, 90), 262, 523),
    ("qQ2wE4rT6yU", "Danse des étoiles", "Nzinga Sound", 3, (180, 60, 160), 494, 0),
    ("mN8bV6cX4zL", "Chanson pour Mama", "Ya Kiese", 4, (220, 80, 90), 349, 698),
    ("hG5fD3sA1pO", "Le marché de Kisangani", "Kasaï Orchestra", 3, (60, 160, 80), 294, 440),
    ("iU7yT9rE0wQ", "Pluie sur la ville", "Ya Kiese", 5, (110, 130, 150), 220, 0),
    ("lK9jH7gF5dS", "Cœur battant", "Bolingo Band", 4, (200, 30, 50), 523, 784),
    ("vC3xZ1aS5dF", "Matin tranquille", "Bolingo Band", 3, (250, 230, 180), 587, 0),
    ("tY6uI8oP0aS", "Route de Boma", "Mbuta Lokua", 4, (150, 100, 50), 370, 554),
    ("eR2tY4uI6oP", "Fête au village", "Nzinga Sound", 3, (255, 120, 0), 415, 622),
]
FREQUENCE = 22050


class DownloadError(Exception):
    pass


def _plat(t):
    t = unicodedata.normalize("NFKD", t.lower().replace("œ", "oe"))
    return "".join(c for c in t if not unicodedata.combining(c))


def _png(rgb, cote=64):
    def bloc(nom, data):
        return struct.pack(">I", len(data)) + nom + data + struct.pack(">I", zlib.crc32(nom + data))
    brut = (b"\x00" + bytes(rgb) * cote) * cote
    return (b"\x89PNG\r\n\x1a\n" + bloc(b"IHDR", struct.pack(">IIBBBBB", cote, cote, 8, 2, 0, 0, 0))
            + bloc(b"IDAT", zlib.compress(brut)) + bloc(b"IEND", b""))


def _info(e):
    vid, titre, artiste, duree, couleur = e[:5]
    vignette = "data:image/png;base64," + base64.b64encode(_png(couleur)).decode()
    return {"id": vid, "title": titre, "uploader": artiste, "channel": artiste, "duration": duree, "ext": "wav",
            "thumbnail": vignette, "thumbnails": [{"url": vignette}],
            "webpage_url": f"https://www.youtube.com/watch?v={vid}"}


class YoutubeDL:
    def __init__(self, params=None):
        self.params = params or {}

    def __enter__(self):
        return self

    def __exit__(self, *exc):
        return False

    def extract_info(self, url, download=True):
        m = re.fullmatch(r"ytsearch(\d*):(.*)", url, re.S)
        if m:
            mots = _plat(m.group(2)).split()
            notes = [(sum(any(x.startswith(mot) for x in re.findall(r"\w+", _plat(e[1] + " " + e[2]))) for mot in mots), i)
                     for i, e in enumerate(CATALOGUE)]
            choix = [CATALOGUE[i] for n, i in sorted(notes, key=lambda x: (-x[0], x[1])) if n > 0]
            return {"_type": "playlist", "id": m.group(2), "title": m.group(2),
                    "entries": [_info(e) for e in choix[:int(m.group(1) or 1)]]}
        m = re.search(r"(?:[?&]v=|youtu\.be/|shorts/|^)([A-Za-z0-9_-]{11})(?:$|[&?#])", url.strip())
        e = next((e for e in CATALOGUE if m and e[0] == m.group(1)), None)
        if e is None:
            raise DownloadError(f"ERROR: [youtube] {m.group(1) if m else url}: Video unavailable")
        info = _info(e)
        if download:
            self._ecrire(e, info)
        return info

    def _ecrire(self, e, info):
        # WAV PCM 16 bits stéréo : ton central dans les deux canaux, ton « voix » seulement à gauche.
        chemin = self.params.get("outtmpl", "%(id)s.%(ext)s") % info
        crochets = self.params.get("progress_hooks", [])
        trames, centre, gauche = e[3] * FREQUENCE, e[5], e[6]
        total = 44 + trames * 4
        with wave.open(chemin, "wb") as w:
            w.setnchannels(2), w.setsampwidth(2), w.setframerate(FREQUENCE)
            for debut in range(0, trames, FREQUENCE // 2):
                ech = array("h")
                for n in range(debut, min(debut + FREQUENCE // 2, trames)):
                    t = n / FREQUENCE
                    c = 0.35 * math.sin(2 * math.pi * centre * t)
                    ech.extend((int(32767 * (c + 0.3 * math.sin(2 * math.pi * gauche * t))), int(32767 * c)))
                w.writeframes(ech.tobytes())
                for h in crochets:
                    h({"status": "downloading", "downloaded_bytes": 44 + (debut + len(ech) // 2) * 4,
                       "total_bytes": total, "filename": chemin, "info_dict": info})
        for h in crochets:
            h({"status": "finished", "downloaded_bytes": total, "total_bytes": total, "filename": chemin, "info_dict": info})
        info["requested_downloads"] = [{"filepath": chemin, "ext": "wav"}]
