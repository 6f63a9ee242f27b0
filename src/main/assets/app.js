// Finder's page: the button asks the app for a fix through FinderAndroid.locate(), and the app
// answers through window.area63NativeLocation(latitude, longitude, reason), reason 0 = located,
// 1 = permission denied, 2 = no location available.
const status = document.getElementById("status");
const list = document.getElementById("places");
const places = fetch("places.txt").then((response) => response.json());

document.getElementById("locate").addEventListener("click", () => {
  status.textContent = "Finding your location…";
  FinderAndroid.locate();
});

// Great-circle distance in km (haversine).
function distance(latitude1, longitude1, latitude2, longitude2) {
  const radians = Math.PI / 180;
  const a = Math.sin((latitude2 - latitude1) * radians / 2) ** 2
      + Math.cos(latitude1 * radians) * Math.cos(latitude2 * radians)
      * Math.sin((longitude2 - longitude1) * radians / 2) ** 2;
  return 2 * 6371 * Math.asin(Math.sqrt(a));
}

function links(place) {
  const at = place.latitude + "," + place.longitude;
  return `<a href="https://www.openstreetmap.org/?mlat=${place.latitude}&amp;mlon=${place.longitude}">OpenStreetMap</a>`
      + `<a href="https://www.google.com/maps?q=${at}">Google Maps</a>`
      + `<a href="https://maps.apple.com/?ll=${at}">Apple Maps</a>`;
}

window.area63NativeLocation = async (latitude, longitude, reason) => {
  list.innerHTML = "";
  if (reason === 1) {
    status.textContent = "Location permission was denied.";
    return;
  }
  if (reason !== 0) {
    status.textContent = "No location is available.";
    return;
  }
  const nearest = (await places)
      .map((place) => ({...place, km: distance(latitude, longitude, place.latitude, place.longitude)}))
      .sort((a, b) => a.km - b.km)
      .slice(0, 5);
  status.textContent = "The places nearest to you:";
  list.innerHTML = nearest
      .map((place) => `<li>${place.name}, ${place.km.toFixed(1)} km ${links(place)}</li>`)
      .join("");
};
