// Page de recherche et de téléchargement (onglet 0) ; window.Android est PontAndroid, ajouté par l'application.
const pont = window.Android;
const $ = (id) => document.getElementById(id);
const etat = (texte) => { $("etat").textContent = texte; };

function element(balise, classe, texte) {
  const e = document.createElement(balise);
  if (classe) e.className = classe;
  if (texte !== undefined) e.textContent = texte;
  return e;
}

function duree(s) {
  s = Math.round(s || 0);
  return Math.floor(s / 60) + ":" + String(s % 60).padStart(2, "0");
}

function afficherHistorique() {
  const zone = $("historique");
  zone.textContent = "";
  if (!pont) return;
  let liste = [];
  try { liste = JSON.parse(pont.historiqueLire()); } catch (e) {}
  for (const q of liste) {
    const puce = element("div", "puce");
    const texte = element("span", "", q);
    texte.onclick = () => { $("champ").value = q; rechercher(q); };
    const croix = element("b", "", "×");
    croix.title = "Supprimer";
    croix.onclick = () => { pont.historiqueSupprimer(q); afficherHistorique(); };
    puce.append(texte, croix);
    zone.append(puce);
  }
  if (liste.length) {
    const tout = element("span", "effacer", "Tout effacer");
    tout.onclick = () => { pont.historiqueEffacer(); afficherHistorique(); };
    zone.append(tout);
  }
}

async function lireJson(reponse) {
  try { return await reponse.json(); } catch (e) { return {}; }
}

async function rechercher(q) {
  q = q.trim();
  if (!q) return;
  if (pont) { pont.historiqueAjouter(q); afficherHistorique(); }
  etat("Recherche…");
  $("resultats").textContent = "";
  try {
    const reponse = await fetch("/api/search?q=" + encodeURIComponent(q));
    const donnees = await lireJson(reponse);
    if (!reponse.ok) return etat(donnees.detail || "La recherche a échoué. Réessaie dans un instant.");
    const liste = donnees.results || [];
    etat(liste.length ? liste.length + " résultat(s)" : "Aucun résultat.");
    for (const r of liste) $("resultats").append(carte(r));
  } catch (e) {
    etat("Impossible de joindre le serveur. Réessaie dans un instant.");
  }
}

function carte(r) {
  const ligne = element("div", "resultat");
  const image = element("img");
  image.src = r.thumbnail || "";
  image.alt = "";
  const texte = element("div", "texte");
  texte.append(element("div", "titre", r.title), element("div", "artiste", r.uploader + " · " + duree(r.duration)));
  const bouton = element("button", "", "Télécharger");
  bouton.onclick = () => telecharger(r, bouton);
  ligne.append(image, texte, bouton);
  return ligne;
}

async function telecharger(r, bouton) {
  bouton.disabled = true;
  bouton.textContent = "Téléchargement…";
  etat("Téléchargement de « " + r.title + " »…");
  try {
    const reponse = await fetch("/api/download", { method: "POST", body: new URLSearchParams({ url: r.url }) });
    const d = await lireJson(reponse);
    if (!reponse.ok) throw new Error(d.detail || "Le téléchargement a échoué.");
    if (!pont) throw new Error("Enregistrement possible seulement dans l'application.");
    const resultat = String(pont.enregistrerDansMusique(d.filename, d.title, d.cover || "", d.uploader || ""));
    if (!resultat.startsWith("OK:")) throw new Error("L'enregistrement a échoué : " + resultat.replace(/^ERREUR:/, ""));
    etat("« " + d.title + " » est enregistré dans " + resultat.slice(3));
    bouton.textContent = "Téléchargé ✓";
  } catch (e) {
    etat(e.message);
    bouton.textContent = "Télécharger";
    bouton.disabled = false;
  }
}

$("formulaire").onsubmit = (e) => { e.preventDefault(); rechercher($("champ").value); };
afficherHistorique();
