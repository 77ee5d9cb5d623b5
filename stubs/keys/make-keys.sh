#!/usr/bin/env bash
# Makes pki.p12, the test key material of the stand-ins: EC P-256 keys with certificates issued by
# one root CA: root, user1 and user2 (signers, envelope sender and recipient), ocsp (the OCSP
# responder) and tsa (the time-stamp authority). Run it from this folder.
set -eu
store=pki.p12
pass=changeit
rm -f "$store"
kt() { keytool -storetype PKCS12 -keystore "$store" -storepass "$pass" "$@"; }

kt -genkeypair -alias root -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA -validity 36500 \
   -dname "CN=Test Root CA,O=Security,C=UZ" -ext bc:c
for alias in user1 user2 ocsp tsa; do
    case $alias in
        ocsp) ext=EKU=OCSPSigning ;;
        tsa) ext=EKU:c=timeStamping ;;
        *) ext=KU=digitalSignature,keyAgreement ;;
    esac
    kt -genkeypair -alias $alias -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA -validity 36500 \
       -dname "CN=Test $alias,O=Security,C=UZ"
    kt -certreq -alias $alias | kt -gencert -alias root -validity 36500 -ext "$ext" -rfc > $alias.pem
    kt -importcert -alias $alias -file $alias.pem -noprompt
    rm $alias.pem
done
