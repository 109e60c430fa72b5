# Serveur local de la page : fichiers du site, recherche (avec cache) et téléchargement audio par yt_dlp.
import functools
import hashlib
import json
import mimetypes
import os
import unicodedata
import urllib.parse
import urllib.request
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

import yt_dlp

NB_RESULTATS = 10


def normaliser(texte):
    # Minuscules, sans accents, espaces réduits : "  Été  à Paris" -> "ete a paris".
    t = unicodedata.normalize("NFKD", texte.lower())
    return " ".join("".join(c for c in t if not unicodedata.combining(c)).split())


def rechercher(q):
    cible = q if q.startswith(("http://", "https://")) else f"ytsearch{NB_RESULTATS}:{q}"
    with yt_dlp.YoutubeDL({"quiet": True, "skip_download": True, "extract_flat": "in_playlist"}) as ydl:
        info = ydl.extract_info(cible, download=False)
    resultats = []
    for e in info["entries"] if "entries" in info else [info]:
        if not e or not e.get("id"):
            continue
        vignette = e.get("thumbnail") or ((e.get("thumbnails") or [{}])[-1].get("url") or "")
        resultats.append({
            "id": e["id"],
            "url": f"https://www.youtube.com/watch?v={e['id']}",
            "title": e.get("title") or "",
            "uploader": e.get("uploader") or e.get("channel") or "",
            "duration": int(e.get("duration") or 0),
            "thumbnail": vignette,
        })
    return {"results": resultats}


def telecharger(url, dossier, progression):
    cle = url
    progression.debut(cle)
    titre = [""]

    def suivi(d):
        titre[0] = (d.get("info_dict") or {}).get("title") or titre[0]
        if d["status"] == "downloading":
            total = d.get("total_bytes") or d.get("total_bytes_estimate") or 0
            pct = int(d.get("downloaded_bytes", 0) * 100 / total) if total else -1
            progression.progres(cle, titre[0] or "Téléchargement", max(-1, min(pct, 100)))

    options = {"format": "bestaudio", "outtmpl": os.path.join(dossier, "%(id)s.%(ext)s"),
               "progress_hooks": [suivi], "quiet": True, "noprogress": True}
    try:
        with yt_dlp.YoutubeDL(options) as ydl:
            info = ydl.extract_info(url, download=True)
        chemin = info["requested_downloads"][0]["filepath"]
        titre[0] = info.get("title") or titre[0]
        resultat = {"filename": os.path.basename(chemin), "title": titre[0],
                    "cover": pochette(info, dossier), "uploader": info.get("uploader") or info.get("channel") or ""}
    except Exception as e:
        message = str(e).removeprefix("ERROR: ")
        progression.erreur(cle, message)
        raise
    progression.fini(cle, titre[0])
    return resultat


def pochette(info, dossier):
    # La pochette est facultative : en cas d'échec, le morceau est gardé sans elle.
    url = info.get("thumbnail") or ((info.get("thumbnails") or [{}])[-1].get("url") or "")
    if not url:
        return ""
    try:
        if "://" not in url and not url.startswith("data:"):
            url = "file://" + os.path.abspath(url)
        with urllib.request.urlopen(url, timeout=30) as r:
            ext = mimetypes.guess_extension(r.headers.get_content_type()) or ".jpg"
            nom = info["id"] + ext
            with open(os.path.join(dossier, nom), "wb") as f:
                f.write(r.read())
        return nom
    except Exception:
        return ""


class Gestionnaire(SimpleHTTPRequestHandler):
    progression = pont = dossier = None

    def log_message(self, *args):
        pass

    def repondre(self, code, corps):
        donnees = (corps if isinstance(corps, str) else json.dumps(corps, ensure_ascii=False)).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(donnees)))
        self.end_headers()
        self.wfile.write(donnees)

    def do_GET(self):
        chemin, _, requete = self.path.partition("?")
        if chemin != "/api/search":
            return super().do_GET()
        q = (urllib.parse.parse_qs(requete).get("q") or [""])[0].strip()
        if not q:
            return self.repondre(400, {"detail": "Écris ce que tu cherches."})
        cle = hashlib.sha1(normaliser(q).encode("utf-8")).hexdigest()
        en_cache = self.pont.cacheLire(cle)
        if en_cache:
            return self.repondre(200, en_cache)
        self.pont.compter("recherches")
        try:
            texte = json.dumps(rechercher(q), ensure_ascii=False)
        except Exception as e:
            return self.repondre(502, {"detail": "Recherche impossible : " + str(e).removeprefix("ERROR: ")})
        self.pont.cacheEcrire(cle, q, texte)
        self.repondre(200, texte)

    def do_POST(self):
        if self.path.partition("?")[0] != "/api/download":
            return self.repondre(404, {"detail": "Route inconnue"})
        corps = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        url = (urllib.parse.parse_qs(corps).get("url") or [""])[0].strip()
        if not url:
            return self.repondre(400, {"detail": "Lien manquant."})
        try:
            self.repondre(200, telecharger(url, self.dossier, self.progression))
        except Exception as e:
            self.repondre(500, {"detail": "Téléchargement impossible : " + str(e).removeprefix("ERROR: ")})


def start(port, web_dir, downloads_dir, progression, pont):
    os.makedirs(downloads_dir, exist_ok=True)
    Gestionnaire.progression, Gestionnaire.pont, Gestionnaire.dossier = progression, pont, downloads_dir
    serveur = ThreadingHTTPServer(("127.0.0.1", int(port)), functools.partial(Gestionnaire, directory=web_dir))
    serveur.serve_forever()
