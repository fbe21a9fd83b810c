// Page side of PagAppIANativo, the interface that MainActivity registers in the WebView.
(function () {
  window.print = function () {
    PagAppIANativo.imprimir();
  };

  // MainActivity's download listener calls this with the URL and the guessed file name.
  window.__pagappiaDescargar = function (url, nombre) {
    return fetch(url).then(function (respuesta) {
      var tipo = respuesta.headers.get('Content-Type');
      return respuesta.arrayBuffer().then(function (cuerpo) {
        var bytes = new Uint8Array(cuerpo);
        var binario = '';
        for (var i = 0; i < bytes.length; i++) binario += String.fromCharCode(bytes[i]);
        PagAppIANativo.guardarArchivo(btoa(binario), nombre, tipo);
      });
    });
  };
})();
